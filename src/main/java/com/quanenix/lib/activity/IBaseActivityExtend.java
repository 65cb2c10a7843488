/*
 * Adds to the shared screen-flow contract a creation hook that also receives a tag string.
 */
package com.quanenix.lib.activity;

import android.os.Bundle;

interface IBaseActivityExtend extends IBaseExtend {

    /**
     * 创建Activity时调用
     *
     * @param savedInstanceState
     */
    public void onCreate(Bundle savedInstanceState, String TAG);
}
