/*
 * Holds per-request connection settings as a chainable builder: one base timeout from which the
 * read and upload timeouts are derived, an optional header map and a charset.
 */
package com.quanenix.lib.http.config;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class HttpConnectionConfig {
    private static final int CONNECTION_TIMEOUT = 15 * 1000; //connection time out
    private int mConnectionTime = CONNECTION_TIMEOUT;
    private Map<String, String> mHeaders = null;
    private String mCharset = "UTF-8";

    public static HttpConnectionConfig getDefault() {
        return new HttpConnectionConfig();
    }

    public static HttpConnectionConfig getLoadFile() {
        return new HttpConnectionConfig().setConnectionTime(60000);
    }

    public int getConnectionTimeout() {
        return mConnectionTime;
    }

    public int getSoTimeout() {
        // Read timeout is twice the base, so 15000 ms gives 30000 ms, and getLoadFile's 60000 ms
        // gives 120000 ms.
        return mConnectionTime * 2;
    }

    public HttpConnectionConfig setConnectionTime(int milliseconds) {
        mConnectionTime = milliseconds;
        return this;
    }

    public int getSoUploadTimeout() {
        // Upload timeout is four times the base, so 60000 ms by default.
        return mConnectionTime * 4;
    }

    /**
     * add header
     */
    public HttpConnectionConfig addHeader(String key, String value) {

        // Empty or null keys are ignored, a null value is stored as an empty string, and a
        // repeated key overwrites the earlier value.
        if (!TextUtils.isEmpty(key)) {
            if (mHeaders == null) {
                mHeaders = new HashMap<String, String>();
            }

            if (value == null)
                value = "";

            mHeaders.put(key, value);
        }

        return this;
    }

    public Map<String, String> getHeader() {
        // Returns null until a header with a non-empty key has been added.
        return mHeaders;
    }

    public String getCharset() {
        return mCharset;
    }

    public HttpConnectionConfig setCharset(String charset) {
        mCharset = charset;

        return this;
    }
}
