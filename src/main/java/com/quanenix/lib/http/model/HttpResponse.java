/*
 * Holds one request's result: a text body or a file, a cookie, an error message, and a status code
 * defaulting to 200.
 */
package com.quanenix.lib.http.model;

import java.io.File;
import java.net.HttpURLConnection;

/**
 * 返回实体
 */
public class HttpResponse {

    public String data;
    public File file;
    public String cookie;
    public String error;
    public int statusCode = HttpURLConnection.HTTP_OK;

}
