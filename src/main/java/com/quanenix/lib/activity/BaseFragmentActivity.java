/*
 * A FragmentActivity that gives subclasses a loading dialog to show and dismiss. The
 * ProgressDialog is built only on the first show, by LoadingDialog.
 */
package com.quanenix.lib.activity;

import android.support.v4.app.FragmentActivity;

/**
 * 基础FragmentActivity
 */
public class BaseFragmentActivity extends FragmentActivity {

    private final LoadingDialog mLoadingDialog = new LoadingDialog(this);

    public void showLoadingProgress() {
        mLoadingDialog.show();
    }

    public void dismissLoadingProgress() {
        mLoadingDialog.dismiss();
    }
}
