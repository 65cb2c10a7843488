package com.quanenix.lib.http.listener;

/**
 * 返回结果为字符串的数据回调
 */
public interface OnHttpListener extends OnHttpBaseListener{

    /**
     * Get return data
     * @param data return data
     * @param responseCode 200
     * @param requestCode the code added with addRequestCode
     */
    void onResponse(String data, int responseCode, int requestCode);

}
