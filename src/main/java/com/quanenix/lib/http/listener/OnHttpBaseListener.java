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
     * @param index   Tag
     * @param ticketsId
     */
    void onFailure(String error, int index, int ticketsId);

}
