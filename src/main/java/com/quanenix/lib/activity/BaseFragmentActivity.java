package com.quanenix.lib.activity;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;

/**
 * 基础FragmentActivity
 */
public class BaseFragmentActivity extends FragmentActivity {

    private ProgressDialog mLoadingDialog;

    public void showLoadingProgress() {
        if (mLoadingDialog == null) mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.show();
    }

    public void dismissLoadingProgress() {
        if (mLoadingDialog != null) mLoadingDialog.dismiss();
    }
}
