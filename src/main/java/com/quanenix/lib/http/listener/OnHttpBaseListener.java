package com.quanenix.lib.http.listener;

/**
 * Every result listener extends this one, so the string, parsed and file callbacks share one
 * failure path.
 */
public interface OnHttpBaseListener {

    /**
     * Network exception
     *
     * @param error   Exception
     * @param responseCode the response code, not 200
     * @param requestCode the code added with addRequestCode
     */
    void onFailure(String error, int responseCode, int requestCode);

}
