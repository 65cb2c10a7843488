package com.quanenix.lib.activity;

import android.os.Bundle;
import android.view.View;

/**
 * 界面主要流程的扩展接口
 */
interface IBaseExtend {

    /**
     * Method for finding view elements from xml
     */
    public abstract void findView();

    /**
     * Method for initialize elements
     */
    public abstract void initialize();

    /**
     * Method for sending broadcast
     *
     * @param value
     * @param bundle return a broadcast information
     */
    public void sendBroadcast(final int value, final Bundle bundle);

    /**
     * Method for sending broadcast
     *
     * @param value
     */
    public void sendBroadcast(final int value);

    /**
     * 接受广播信息
     *
     * @param value
     */
    public void onReceiveBroadcast(final int value, final Bundle bundle);

    /**
     * 请求应用退出
     */
    public void requestExit();

    /**
     * 关闭界面
     *
     * @param v
     */
    public void actionFinish(View v);
}
