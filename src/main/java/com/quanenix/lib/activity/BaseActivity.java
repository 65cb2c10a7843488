/*
 * An Activity that gives subclasses a loading dialog to show and dismiss, built lazily by
 * LoadingDialog.
 */
package com.quanenix.lib.activity;

import android.app.Activity;

/**
 * 基础Activity
 */
public class BaseActivity extends Activity {

    private final LoadingDialog mLoadingDialog = new LoadingDialog(this);

    public void showLoadingProgress() {
        mLoadingDialog.show();
    }

    public void dismissLoadingProgress() {
        mLoadingDialog.dismiss();
    }
}
