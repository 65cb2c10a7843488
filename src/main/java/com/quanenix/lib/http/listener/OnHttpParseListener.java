package com.quanenix.lib.http.listener;

/**
 * 返回结果经过解析的数据回调
 */
public interface OnHttpParseListener extends OnHttpBaseListener{

    /**
     * Get return data
     * @param data return data
     * @param responseCode 200
     * @param requestCode the code added with addRequestCode
     */
    void onResponse(Object data, int responseCode, int requestCode);

}
