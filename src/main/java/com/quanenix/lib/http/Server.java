/*
 * Does the blocking HTTP work for HttpManager's task. request sends one call with an optional body
 * and returns its status, its body or error text, and its Set-Cookie header; loadFile streams a
 * GET response into a file and reports progress through OnDownLoadFileListener. Both fill a new
 * HttpResponse, open an HttpURLConnection with the config's timeouts, read the status, then read
 * the success stream or the error stream, and close everything in finally. I/O exceptions
 * propagate to the caller, which turns them into error text and may retry.
 */
package com.quanenix.lib.http;

import android.text.TextUtils;

import com.quanenix.lib.http.config.HttpConnectionConfig;
import com.quanenix.lib.http.model.HttpResponse;
import com.quanenix.lib.http.model.Response;
import com.quanenix.lib.utils.LogUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

class Server {

    private static final int BUFFER_SIZE = 8096;

    private Server() {
    }

    public static HttpResponse request(Response response, HttpConnectionConfig httpConfig) throws IOException {
        HttpResponse httpRes = new HttpResponse();
        HttpURLConnection conn = null;
        InputStream stream = null;
        try {
            URL url = new URL(response.requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            // Only the methods that write a body below take output; with output on, the
            // platform's connection would send a GET as a POST.
            conn.setDoOutput("POST".equals(response.httpMethod) || "PUT".equals(response.httpMethod) || "DELETE".equals(response.httpMethod));
            conn.setDoInput(true);
            conn.setRequestMethod(response.httpMethod);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("connection", "Keep-Alive");
            if (response.httpParams != null) {
                // Whitespace is stripped from Content-Type, e.g. "application/json; charset=utf-8"
                // becomes "application/json;charset=utf-8"; configured header values are sent as given.
                conn.setRequestProperty("Content-Type", response.httpParams.getRequestType().replaceAll("\\s", ""));
            }
            // Config headers are set after Content-Type, and setRequestProperty replaces an
            // earlier value, so a Content-Type entry here overrides the one taken from params.
            Map<String, String> headers = httpConfig.getHeader();
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
            conn.setConnectTimeout(httpConfig.getConnectionTimeout());// 设置连接主机超时时间
            conn.setReadTimeout(httpConfig.getSoTimeout());// 设置从主机读取数据超时
            conn.connect();
            switch (response.httpMethod) {
                case "POST":
                case "PUT":
                case "DELETE":
                    // getOutputStream works here because doOutput was turned on for exactly these
                    // three methods above.
                    DataOutputStream dataout = new DataOutputStream(conn.getOutputStream());
                    // An I/O failure while writing params (a file part that can't be read, say)
                    // ends the request; any other failure, such as a body-taking method sent with
                    // no params, is only logged, and the response is still read.
                    try {
                        // writeParams returns the stream to flush and close, so its result
                        // replaces dataout.
                        dataout = response.httpParams.formBody.writeParams(dataout, httpConfig.getCharset());
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        LogUtil.error(Server.class, e.getMessage());
                    }
                    dataout.flush();
                    dataout.close();
                    break;
                case "GET":
                default:
                    break;
            }
            // getResponseCode blocks until the status line arrives, bounded by the read timeout
            // from the config.
            httpRes.statusCode = conn.getResponseCode();
            String fEncode = conn.getContentEncoding();
            // Only a 200 reads the body into data. Any other code leaves data unset and puts
            // "message: body" into error; below 400 there is no error stream, so the body is read.
            if (httpRes.statusCode == HttpURLConnection.HTTP_OK) {
                stream = new BufferedInputStream(conn.getInputStream());
                // Only an exact "gzip" Content-Encoding is unzipped; with any other value the
                // bytes are decoded as they arrive.
                if ("gzip".equals(fEncode)) {
                    GZIPInputStream gzin = new GZIPInputStream(stream);
                    httpRes.data = readInStream(gzin, httpConfig.getCharset());
                } else {
                    httpRes.data = readInStream(stream, httpConfig.getCharset());
                }
            } else {
                stream = new BufferedInputStream(httpRes.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream());
                if ("gzip".equals(fEncode)) {
                    GZIPInputStream gzin = new GZIPInputStream(stream);
                    httpRes.error = conn.getResponseMessage() + ": " + readInStream(gzin, httpConfig.getCharset());
                } else {
                    httpRes.error = conn.getResponseMessage() + ": " + readInStream(stream, httpConfig.getCharset());
                }
            }
            // getHeaderField returns only the last value when several Set-Cookie headers arrive.
            httpRes.cookie = conn.getHeaderField("set-cookie");
        } finally {
            // These closes run on failure too; an exception from the connection still propagates
            // once the stream is closed and the connection is dropped.
            if (stream != null) {
                stream.close();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return httpRes;
    }

    /**
     * No method or headers are set, so the download is a plain GET that uses only the config's
     * timeouts and charset.
     */
    public static HttpResponse loadFile(Response response, HttpConnectionConfig httpConfig, OnDownLoadFileListener listener) throws IOException {
        HttpResponse httpRes = new HttpResponse();
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        try {
            byte[] buf = new byte[BUFFER_SIZE];
            URL url = new URL(response.requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(httpConfig.getConnectionTimeout());
            conn.setReadTimeout(httpConfig.getSoTimeout());
            conn.connect();
            // The directory is checked after connecting; if it can't be made, status 99992 is
            // returned before the response is read.
            File fileDir = new File(response.fileDir);
            if (!fileDir.exists()) {
                boolean newDir = fileDir.mkdirs();
                if (!newDir) {
                    httpRes.statusCode = 99992;
                    return httpRes;
                }
            }
            httpRes.statusCode = conn.getResponseCode();
            if (httpRes.statusCode == HttpURLConnection.HTTP_OK) {
                // The name is taken after the last "/" and then after the last "=", e.g. path
                // "/dl/get?name=a.apk" gives "get?name=a.apk" and then "a.apk", while
                // "/files/b.zip" gives "b.zip".
                if (TextUtils.isEmpty(response.fileName)) {
                    String src = conn.getURL().getFile();
                    src = src.substring(src.lastIndexOf("/") + 1);
                    src = src.substring(src.lastIndexOf("=") + 1);
                    response.fileName = src;
                }
                File file = new File(response.fileDir + "/" + response.fileName);
                // A file of that name is deleted first, so the download replaces it.
                file.delete();
                bis = new BufferedInputStream(conn.getInputStream());
                fos = new FileOutputStream(file.getPath());
                long completed = 0;
                // getContentLength gives -1 when the server sends no length, so progress may
                // report completed against -1.
                long length = conn.getContentLength();/* contentLength 为文件总长 */
                int len = 0;
                while ((len = bis.read(buf)) != -1) {
                    fos.write(buf, 0, len);/* 每次从read读的数据可能不够设置的buf大小 */
                    completed = completed + len;
                    if (listener != null) {
                        listener.onProgressUpdate(completed, length);
                    }
                }
                httpRes.file = file;
            } else {
                bis = new BufferedInputStream(httpRes.statusCode < 400 ? conn.getInputStream() : conn.getErrorStream());
                httpRes.error = conn.getResponseMessage() + ": " + readInStream(bis, httpConfig.getCharset());
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
            if (bis != null) {
                bis.close();
            }
            // The status is read again for every outcome; a failure to read it is only logged, so
            // an exception thrown earlier still propagates.
            if (conn != null) {
                try {
                    if (httpRes.statusCode != 99992) // keep the directory failure's own status
                        httpRes.statusCode = conn.getResponseCode();
                    conn.disconnect();
                } catch (IOException e) {
                    LogUtil.error(Server.class, e.getMessage());
                }
            }
        }
        return httpRes;
    }

    /**
     * Buffers the whole stream before decoding it as one piece in the given charset; an unknown
     * charset name throws UnsupportedEncodingException, which is an IOException.
     */
    private static String readInStream(InputStream is, String encode) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = is.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();
        return new String(data, encode);
    }

    public interface OnDownLoadFileListener {
        void onProgressUpdate(long completed, long length);
    }
}
