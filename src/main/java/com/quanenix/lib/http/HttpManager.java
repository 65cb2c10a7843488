/*
 * Sends HTTP requests and file downloads through an AsyncTaskEx and reports each result to a
 * listener. Setters such as addRequestCode, setTag, setRequstConnection and the parse setters fill
 * one pending Response. The next request or downloadFile call stamps the method, URL, params and
 * listener onto that Response, starts an HttpTask with it and clears it, so those settings apply
 * only to that call and must be made before it. HttpTask calls Server, passes 200 responses
 * through parseResponse, retries some connection failures, and in onPostExecute calls the listener
 * back according to its type.
 */
package com.quanenix.lib.http;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.quanenix.lib.http.config.HttpConnectionConfig;
import com.quanenix.lib.http.constants.HttpRemind;
import com.quanenix.lib.http.extra.UriTemplate;
import com.quanenix.lib.http.listener.OnHttpBaseListener;
import com.quanenix.lib.http.listener.OnHttpDownloadFileListener;
import com.quanenix.lib.http.listener.OnHttpListener;
import com.quanenix.lib.http.listener.OnHttpParseListener;
import com.quanenix.lib.http.model.FormBody;
import com.quanenix.lib.http.model.HttpParams;
import com.quanenix.lib.http.model.HttpResponse;
import com.quanenix.lib.http.model.Response;
import com.quanenix.lib.http.parse.Parse;
import com.quanenix.lib.utils.AsyncTaskEx;
import com.quanenix.lib.utils.LogUtil;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpManager {

    /**
     * Copied onto each Response when it is sent, so setListener affects only requests made
     * afterwards, not tasks already running.
     */
    private OnHttpBaseListener mListener;
    /**
     * The pending Response for the next call; the first setter that runs creates it, and it is set
     * back to null once that call has started its task.
     */
    private Response mResponse;

    /**
     * Ordinary requests use this config and downloads use the load-file one below; the getters
     * return these same objects, which HttpTask reads when each task runs.
     */
    private HttpConnectionConfig mHttpConnectionConfig = HttpConnectionConfig.getDefault();
    private HttpConnectionConfig mLoadFileHttpConnectionConfig = HttpConnectionConfig.getLoadFile();

    /**
     * When true, print logs each URL and its params before the request is sent.
     */
    private boolean mDebug = false;

    public HttpManager() {
    }

    public HttpManager(OnHttpBaseListener listener) {
        mListener = listener;
    }

    /**
     * GET only: params fill the URL template rather than a body. With no params the varargs array
     * is empty, not null, so the URL still passes through UriTemplate.
     */
    public final void request(String url, Object... params) {
        url = buildURL(url, params);
        print(url, "");
        executeAsync("GET", url, null);
    }

    /**
     * In this overload and the three below, null params sends no body and no Content-Type and
     * skips logging; the method string is passed to the connection unchanged.
     */
    public final void request(String httpMethod, String url, JSONObject params) {
        HttpParams httpParams = null;
        if (params != null) {
            print(url, params.toString());
            httpParams = new HttpParams();
            httpParams.setRequestParams(params);
        }
        executeAsync(httpMethod, url, httpParams);
    }

    public final void request(String httpMethod, String url, Map<String, String> params) {
        HttpParams httpParams = null;
        if (params != null) {
            print(url, params.toString());
            httpParams = new HttpParams();
            httpParams.setRequestParams(params);
        }
        executeAsync(httpMethod, url, httpParams);
    }

    public final void request(String httpMethod, String url, String params) {
        HttpParams httpParams = null;
        if (params != null) {
            print(url, params);
            httpParams = new HttpParams();
            httpParams.setRequestParams(params);
        }
        executeAsync(httpMethod, url, httpParams);
    }

    public final void request(String httpMethod, String url, FormBody formBody) {
        HttpParams httpParams = null;
        if (formBody != null) {
            print(url, formBody.toString());
            httpParams = new HttpParams();
            httpParams.setRequestParams(formBody);
        }
        executeAsync(httpMethod, url, httpParams);
    }

    private void print(String url, String msg) {
        if (mDebug) {
            LogUtil.info(getClass(), url);
            LogUtil.info(getClass(), msg);
        }
    }

    /**
     * Reuses a pending Response if a setter made one, so a request code, tag, retry count, parse
     * settings or download target set earlier travel with this call.
     */
    private void executeAsync(String method, String url, HttpParams params) {
        if (mResponse == null) {
            mResponse = new Response();
        }
        mResponse.httpMethod = method;
        mResponse.requestUrl = url;
        mResponse.httpParams = params;
        mResponse.httpListener = mListener;
        new HttpTask().execute(mResponse);
        // Clearing the field keeps settings from leaking into the next request; the started task
        // keeps its own reference.
        mResponse = null;
    }

    public final void downloadFile(String url, String fileDir) {
        downloadFile(url, fileDir, null);
    }

    /**
     * A non-empty fileDir is what makes doInBackground take the download path; a null or empty
     * fileName lets Server name the file from the URL.
     */
    public final void downloadFile(String url, String fileDir, String fileName) {
        if (mResponse == null) {
            mResponse = new Response();
        }
        mResponse.fileDir = fileDir;
        mResponse.fileName = fileName;
        executeAsync("GET", url, null);
    }

    /**
     * Called from doInBackground only when the HTTP status is 200. Whatever it returns replaces
     * the task's Response, and a responseCode of 200 on that object is what onPostExecute treats
     * as success; a JSONException thrown here ends as ERROR_PARSE.
     */
    public Response parseResponse(Response response) throws JSONException {
        return null;
    }

    /**
     * Null params returns restful unchanged; otherwise UriTemplate expands the template with
     * params and the text of the resulting URI is returned.
     */
    public static String buildURL(String restful, Object... params) {
        String result = restful;
        if (params != null) {
            UriTemplate template = new UriTemplate(result);
            URI fin = template.expand(params);
            result = fin.toString();
        }
        return result;
    }

    public HttpConnectionConfig getHttpConnectionConfig() {
        return mHttpConnectionConfig;
    }

    public HttpConnectionConfig getLoadFileHttpConnectionConfig() {
        return mLoadFileHttpConnectionConfig;
    }

    /**
     * Like the setters below, this only changes the pending Response, so it must come before the
     * request it belongs to; the code comes back in every listener callback.
     */
    public void addRequestCode(int requestCode) {
        if (mResponse == null) {
            mResponse = new Response();
        }
        mResponse.requestCode = requestCode;
    }

    public void setRequstConnection(int reTry) {
        setRequstConnection(reTry, 0);
    }

    /**
     * reTry is the number of extra attempts made after an unknown-host or socket-timeout failure;
     * reTryTime is the delay in ms before each attempt, and 0 retries at once.
     */
    public void setRequstConnection(int reTry, int reTryTime) {
        if (mResponse == null) {
            mResponse = new Response();
        }
        mResponse.reTry = reTry;
        mResponse.reTryTime = reTryTime;
    }

    public void setTag(Object tag) {
        if (mResponse == null) {
            mResponse = new Response();
        }
        mResponse.tag = tag;
    }

    /**
     * Both parse setters replace the whole pending Parse, so the last one called wins; it runs
     * only for an OnHttpParseListener after parseResponse gives a responseCode of 200.
     */
    public void setParseCls(int parseType, Class<?> cls) {
        Parse parse = new Parse();
        parse.parseType = parseType;
        parse.parCls = cls;
        if (mResponse == null) {
            mResponse = new Response();
        }
        mResponse.parse = parse;
    }

    public <T> void setParseListCls(int parseType, TypeToken typeToken) {
        Parse parse = new Parse();
        parse.parseType = parseType;
        parse.typeToken = typeToken;
        if (mResponse == null) {
            mResponse = new Response();
        }
        mResponse.parse = parse;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void setListener(OnHttpBaseListener listener) {
        mListener = listener;
    }

    private class HttpTask extends AsyncTaskEx<Response, Object, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            // The only publishProgress call passes (listener, completed, length), so index 0 is a
            // download listener and the two longs arrive boxed.
            OnHttpDownloadFileListener downloadFileListener = (OnHttpDownloadFileListener) values[0];
            long completed = (Long) values[1];
            long length = (Long) values[2];
            downloadFileListener.onProgressUpdate(completed, length);
        }

        @Override
        protected Response doInBackground(Response... params) {
            Response response = params[0];
            String error = null;
            try {
                // A null or empty fileDir means an ordinary request; downloadFile is what sets it.
                if (TextUtils.isEmpty(response.fileDir)) {
                    response.httpResponse = Server.request(response, mHttpConnectionConfig);
                    // OnHttpListener takes the raw data, so only parseResponse runs; a non-200
                    // status skips it and leaves responseCode as the Response already held it.
                    if (response.httpListener instanceof OnHttpListener) {
                        if (response.httpResponse.statusCode == 200) {
                            response = parseResponse(response);
                        }
                    } else if (response.httpListener instanceof OnHttpParseListener) {
                        if (response.httpResponse.statusCode == 200) {
                            response = parseResponse(response);
                        }
                        // The configured class is parsed only after parseResponse gives a 200; the
                        // Parse returned replaces the old one and carries the parData that
                        // onResponse receives.
                        if (response.responseCode == 200) {
                            if (response.parse != null) {
                                response.parse = response.parse.executeParse(response.httpResponse.data);
                            }
                        }
                    }
                } else {
                    final OnHttpBaseListener listener = response.httpListener;
                    // Progress goes only to an OnHttpDownloadFileListener, and it goes through
                    // publishProgress so that onProgressUpdate delivers it.
                    response.httpResponse = Server.loadFile(response, mLoadFileHttpConnectionConfig, new Server.OnDownLoadFileListener() {

                        @Override
                        public void onProgressUpdate(long completed, long length) {
                            if (listener instanceof OnHttpDownloadFileListener) {
                                publishProgress(listener, completed, length);
                            }
                        }
                    });
                    // Downloads skip parseResponse, so the HTTP status becomes the response code:
                    // 200 reaches onResponse with the file, and any other code, including Server's
                    // directory-failure status, reaches onFailure.
                    response.responseCode = response.httpResponse.statusCode;
                }
            } catch (JSONException e) {
                error = HttpRemind.ERROR_PARSE;
            } catch (UnknownHostException e) {
                // These two catches come before IOException, so only unknown-host and timeout
                // failures are retried; returning null keeps onPostExecute silent for this
                // attempt.
                error = HttpRemind.ERROR_FAIL_CONNECTION;
                if (response.reTry > 0) {
                    reTry(response);
                    return null;
                }
            } catch (SocketTimeoutException e) {
                error = HttpRemind.ERROR_FAIL_CONNECTION;
                if (response.reTry > 0) {
                    reTry(response);
                    return null;
                }
            } catch (IOException e) {
                // Other I/O failures, such as a refused connection or a failed body write, fail at
                // once without a retry.
                error = HttpRemind.ERROR_FAIL_CONNECTION;
            } catch (RuntimeException e) {
                error = HttpRemind.ERROR_OTHER;
                // parseResponse may already have set 200 (gson failing in executeParse); the
                // code goes back to unset, as after a JSONException, so onFailure is called.
                response.responseCode = 0;
            } catch (Exception e) {
                error = HttpRemind.ERROR_OTHER;
            } finally {
                // A Server call that throws returns nothing, so an HttpResponse is made here; the
                // error text of any failure is put in it for onPostExecute to read.
                if (response.httpResponse == null) {
                    response.httpResponse = new HttpResponse();
                }
                if (error != null) {
                    response.httpResponse.error = error;
                }
            }
            return response;
        }

        /**
         * Each retry spends one attempt and starts a fresh task with the same Response; the task
         * that retried hands on null, so only the last attempt calls back. When reTryTime is set,
         * the timer, made on the main thread, waits that many ms, and its 200 ms ticks are ignored.
         */
        private void reTry(final Response response) {
            response.reTry--;
            if (response.reTryTime == 0) {
                new HttpTask().execute(response);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> new CountDownTimer(response.reTryTime, 200) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        new HttpTask().execute(response);
                    }
                }.start());
            }
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            // A task that started a retry calls back nothing; with no listener the result is
            // dropped.
            if (result != null) {
                if (result.httpListener != null) {
                    // Success is judged by responseCode, not by the HTTP status; the callback is
                    // chosen by listener type, and a listener of none of the three types gets no
                    // success callback.
                    if (result.responseCode == 200) {
                        if (result.httpListener instanceof OnHttpListener) {
                            ((OnHttpListener) result.httpListener).onResponse(result.httpResponse.data, result.responseCode, result.requestCode);
                        } else if (result.httpListener instanceof OnHttpParseListener) {
                            ((OnHttpParseListener) result.httpListener).onResponse(result.parse.parData, result.responseCode, result.requestCode);
                        } else if (result.httpListener instanceof OnHttpDownloadFileListener) {
                            ((OnHttpDownloadFileListener) result.httpListener).onResponse(result.httpResponse.file, result.responseCode, result.requestCode);
                        }
                    } else {
                        if (result.httpResponse.error != null) {
                            LogUtil.error(getClass(), result.httpResponse.error);
                        }
                        // error holds Server's "message: body" text for a bad status or the
                        // HttpRemind text set in doInBackground, and is null if neither was set.
                        result.httpListener.onFailure(result.httpResponse.error, result.responseCode, result.requestCode);
                    }
                }
            }
        }
    }
}
