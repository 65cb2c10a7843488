/*
 * Base for request classes: sends JSON or form POSTs and file downloads through one lazily created
 * HttpManager and unwraps the server's status envelope before results reach callers. Each request
 * call installs one of two internal listeners on the shared manager. These forward results to the
 * caller's listener and then broadcast that the loading indicator for mLoadingCls should be
 * hidden. A loading-shown broadcast follows each request unless isShowLoading(false) was called.
 * Because the manager is shared, the listener installed by the latest request call is the one in
 * effect.
 */
package com.velnoro.ysgq.biz;

import com.velnoro.ysgq.app.App;
import com.quanenix.lib.activity.BaseUtils;
import com.quanenix.lib.http.HttpManager;
import com.quanenix.lib.http.config.HttpConnectionConfig;
import com.quanenix.lib.http.listener.OnHttpDownloadFileListener;
import com.quanenix.lib.http.listener.OnHttpParseListener;
import com.quanenix.lib.http.model.FormBody;
import com.quanenix.lib.http.model.Response;
import com.quanenix.lib.http.parse.ParseType;
import com.quanenix.lib.utils.UpdateManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpBiz extends BaseBiz {
    /**
     * Value of the envelope's "status" field that parseResponse treats as success.
     */
    private static final int SUCC = 100;

    private OnHttpParseListener mOnHttpListener;
    private HttpManager mHttpManager;
    private Class<?> mLoadingCls;
    /**
     * Gates only the show broadcast; hide broadcasts go out on every completion regardless.
     */
    private boolean mIsShowLoading=true;
    private OnHttpDownloadFileListener mOnHttpDownLoadFileListener;

    /**
     * Forwards to mOnHttpListener when one is set, then always broadcasts that mLoadingCls should
     * hide its progress, even when no caller listener exists.
     */
    private OnHttpParseListener httpListener = new OnHttpParseListener() {
        @Override
        public void onResponse(Object response, int responseCode, int requestCode) {
            if (mOnHttpListener != null) {
                mOnHttpListener.onResponse(response, responseCode, requestCode);
            }
            BaseUtils.sendProgressBroadcast(App.getInstance(), false, mLoadingCls);
        }

        @Override
        public void onFailure(String msg, int responseCode, int requestCode) {
            if (mOnHttpListener != null) {
                mOnHttpListener.onFailure(msg, responseCode, requestCode);
            }
            BaseUtils.sendProgressBroadcast(App.getInstance(), false, mLoadingCls);
        }
    };
    /**
     * Same pattern for downloads, except that progress updates are only forwarded and send no
     * broadcast.
     */
    private OnHttpDownloadFileListener httpDownFileListener = new OnHttpDownloadFileListener() {
        @Override
        public void onProgressUpdate(long completedSize, long totalLength) {
            if (mOnHttpDownLoadFileListener!=null){
                mOnHttpDownLoadFileListener.onProgressUpdate(completedSize,totalLength);
            }
        }

        @Override
        public void onResponse(File response, int responseCode, int requestCode) {
            if (mOnHttpDownLoadFileListener != null) {
                mOnHttpDownLoadFileListener.onResponse(response, responseCode, requestCode);
            }
            BaseUtils.sendProgressBroadcast(App.getInstance(), false, mLoadingCls);
        }

        @Override
        public void onFailure(String msg, int responseCode, int requestCode) {
            if (mOnHttpDownLoadFileListener != null) {
                mOnHttpDownLoadFileListener.onFailure(msg, responseCode, requestCode);
            }
            BaseUtils.sendProgressBroadcast(App.getInstance(), false, mLoadingCls);
        }
    };

    protected final void doPost(String rawPath, JSONObject params, Class<?> cls) {
        // A null body is replaced with an empty JSON object, so the request always carries a JSON
        // body.
        if (params == null) {
            params = new JSONObject();
        }

        String url = HttpConstants.BASE_URL + rawPath;
        getHttpManager().setListener(httpListener);
        HttpConnectionConfig httpConnectionConfig = getHttpManager().getHttpConnectionConfig();
        httpConnectionConfig.addHeader("Content-Type", "text/xml; charset=UTF-8");
        httpConnectionConfig.addHeader("Accept", "application/json");
        httpConnectionConfig.addHeader("Content-Type", "application/json");
        // Every JSON post carries the installed app's version code in a "version" header.
        httpConnectionConfig.addHeader("version", String.valueOf(UpdateManager.getVersionCode(App.getInstance().getApplicationContext())));
        // cls is the type the unwrapped JSON result is parsed into before it reaches onResponse.
        getHttpManager().setParseCls(ParseType.JSON, cls);
        getHttpManager().request("POST", url, params);
        if (mIsShowLoading){
            BaseUtils.sendProgressBroadcast(App.getInstance(), true, mLoadingCls);
        }
    }

    /**
     * Posts a form body to the server.
     *
     * @param rawPath sub path appended to the base url
     */
    protected final void doUpload(String rawPath, FormBody params, Class<?> cls) {
        // Unlike doPost, this adds no headers and sends the form body as given, with no null
        // substitution.
        String url = HttpConstants.BASE_URL + rawPath;
        getHttpManager().setListener(httpListener);
        getHttpManager().setParseCls(ParseType.JSON, cls);
        getHttpManager().request("POST", url, params);
        if (mIsShowLoading){
            BaseUtils.sendProgressBroadcast(App.getInstance(), true, mLoadingCls);
        }
    }

    /**
     * Downloads a file into the given directory.
     *
     * @param rawPath full url
     * @param fileDir dir which is that wanna save at
     */
    public final void doLoadFile(String rawPath, String fileDir) {
        doLoadFile(rawPath, fileDir, null);
    }

    public final void doLoadFile(String rawPath, String fileDir, String fileName) {
        // rawPath is used as the whole URL and is not joined to BASE_URL.
        String url = "" + rawPath;
        getHttpManager().setListener(httpDownFileListener);
        getHttpManager().downloadFile(url, fileDir, fileName);
        if (mIsShowLoading){
            BaseUtils.sendProgressBroadcast(App.getInstance(), true, mLoadingCls);
        }
    }

    /**
     * Created on first use and reused by every later call on this object.
     */
    private HttpManager getHttpManager() {
        if (mHttpManager == null) {
            mHttpManager = new HttpManager() {
                @Override
                public Response parseResponse(Response response) throws JSONException {
                    // Every response body must be a JSON object with a non-null "status";
                    // otherwise parsing fails with a JSONException.
                    JSONObject jsonObject = new JSONObject(response.httpResponse.data);
                    if (jsonObject.isNull("status")) {
                        throw new JSONException("error to parse!");
                    }
                    int code = jsonObject.getInt("status");
                    String result = jsonObject.optString("result");
                    // Example: {"status":100,"result":"x"} keeps code 200 and replaces data with
                    // "x"; {"status":5,"error":"e"} sets code 99991 and error "e", and a missing
                    // error becomes an empty string.
                    response.responseCode = 200;
                    // success or failure is decided by "status" alone
                    if (SUCC == code) {
                        response.httpResponse.data = result == null ? "" : result;
                    } else {
                        response.responseCode = 99991;
                        if (!jsonObject.isNull("error")) {
                            response.httpResponse.error = jsonObject.getString("error");
                        } else {
                            response.httpResponse.error = "";
                        }
                    }
                    return response;
                }
            };
        }
        return mHttpManager;
    }

    public void setLoadingActivity(Class<?> cls) {
        mLoadingCls = cls;
    }

    public void isShowLoading(boolean isShow){
        this.mIsShowLoading=isShow;
    }
    /**
     * add request code to the http manager.
     *
     * @param requestCode something code that you wanna add to check .
     */
    public void addRequestCode(int requestCode) {
        // Called for its side effect, so mHttpManager is non-null before the next line uses the
        // field.
        getHttpManager();
        mHttpManager.addRequestCode(requestCode);
    }

    /**
     * set https parse listener to active .
     *
     * @param onHttpListener: listener
     */
    public void setListener(OnHttpParseListener onHttpListener) {
        mOnHttpListener = onHttpListener;
    }

    public void setDownLoadFileListener(OnHttpDownloadFileListener onHttpListener) {
        mOnHttpDownLoadFileListener = onHttpListener;
    }
}
