package com.quanenix.lib.http.listener;

/**
 * 返回结果为字符串的数据回调
 */
public interface OnHttpListener extends OnHttpBaseListener{

    /**
     * Get return data
     * @param data return data
     * @param index parsecode
     * @param ticketsId
     */
    void onResponse(String data, int index, int ticketsId);

}
