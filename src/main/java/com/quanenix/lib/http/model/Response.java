/*
 * Carries everything about one request: its target, method, parameters, parse rule, download
 * location, listener and, once received, its result.
 */
package com.quanenix.lib.http.model;

import com.quanenix.lib.http.listener.OnHttpBaseListener;
import com.quanenix.lib.http.parse.Parse;

/**
 * 请求实体
 */
public class Response {

    public static final int REQUEST_CODE_DEFAULT = -8802712;

    public Object tag;
    public int reTry;
    public int reTryTime;
    public String requestUrl;
    public String httpMethod;
    public int requestCode;
    public HttpParams httpParams;
    public HttpResponse httpResponse;
    public Parse parse;
    public String fileDir;
    public String fileName;
    public int responseCode;
    public OnHttpBaseListener httpListener;

    /**
     * The defaults are GET, the sentinel request code, a reTry of -1 and a reTryTime of 200.
     */
    public Response() {
        httpMethod = "GET";
        requestCode = REQUEST_CODE_DEFAULT;
        reTry = -1;
        reTryTime = 200;
    }

}
