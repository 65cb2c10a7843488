/*
 * Turns request parameters into a FormBody and records the matching Content-Type string. Each
 * setRequestParams overload sets requestType and, when its input is usable, replaces formBody. The
 * caller reads both back through getRequestType and getRequestParams. A null or empty input still
 * changes the type but leaves the previous formBody, which may be null.
 */
package com.quanenix.lib.http.model;

import android.net.Uri;

import com.quanenix.lib.utils.CollectionUtil;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;

public class HttpParams {

    private String requestType = REQUEST_TYPE_FORM;
    /**
     * The boundary here matches FormBody.BOUNDARY, which separates the parts FormBody writes.
     */
    public static final String REQUEST_TYPE_FILE = "multipart/form-data;boundary=--BOUNDARY--";
    public static final String REQUEST_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String REQUEST_TYPE_JSON = "application/json";
    public static final String REQUEST_TYPE_XML = "text/xml";
    public FormBody formBody;

    public FormBody setRequestParams(JSONObject json) {
        requestType = REQUEST_TYPE_JSON;
        if (json != null) {
            formBody = new FormBody(json.toString());
        }
        return formBody;
    }

    public FormBody setRequestParams(Map<String, String> map) {
        requestType = REQUEST_TYPE_FORM;
        if (!CollectionUtil.isEmpty(map)) {
            StringBuilder linkedString = new StringBuilder();
            for (Map.Entry<String, String> entry : map.entrySet()) {
                // Keys and values are URI-encoded and each pair ends with &, which the subSequence
                // below drops; for example a=1 and b="x y" become a=1&b=x%20y, in map iteration
                // order.
                linkedString.append(Uri.encode(entry.getKey())).append("=").append(Uri.encode(entry.getValue())).append("&");
            }
            formBody = new FormBody(linkedString.subSequence(0, linkedString.length() - 1).toString());
        }
        return formBody;
    }

    public FormBody setRequestParams(String xml) {
        requestType = REQUEST_TYPE_XML;
        if (xml != null) {
            formBody = new FormBody(xml);
        }
        return formBody;
    }

    public FormBody setRequestParams(FormBody body) {
        // body must not be null. FormBody writes its text and file parts as multipart, so any part
        // makes it multipart; a body of only a raw string keeps form encoding.
        if (CollectionUtil.isEmpty(body.getFileparams()) && CollectionUtil.isEmpty(body.getTextParams())) {
            requestType = REQUEST_TYPE_FORM;
        } else {
            requestType = REQUEST_TYPE_FILE;
        }
        formBody = body;
        return formBody;
    }

    public FormBody setRequestParams(File file) {
        // Only the type changes; the file argument is not stored, so formBody keeps whatever was
        // set before.
        requestType = REQUEST_TYPE_FILE;
        return formBody;
    }

    public String getRequestType() {
        return requestType;
    }

    public FormBody getRequestParams() {
        return formBody;
    }

}
