package com.quanenix.lib.http.listener;

import java.io.File;

/**
 * 下载文件时的数据回调
 */
public interface OnHttpDownloadFileListener extends OnHttpBaseListener{

    /**
     * Download
     * @param completedSize bytes written so far
     * @param totalLength   the content length, -1 when unknown
     */
    void onProgressUpdate(long completedSize, long totalLength);

    /**
     * Complete download
     * @param data
     * @param responseCode 200
     * @param requestCode the code added with addRequestCode
     */
    void onResponse(File data, int responseCode, int requestCode);

}
