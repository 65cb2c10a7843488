package com.quanenix.lib.http.listener;

import java.io.File;

/**
 * 下载文件时的数据回调
 */
public interface OnHttpDownloadFileListener extends OnHttpBaseListener{

    /**
     * Download
     * @param fileSize
     * @param downLoadSize
     */
    void onProgressUpdate(long fileSize, long downLoadSize);

    /**
     * Complete download
     * @param data
     * @param index
     * @param ticketsId
     */
    void onResponse(File data, int index, int ticketsId);

}
