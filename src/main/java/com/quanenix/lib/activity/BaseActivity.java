package com.quanenix.lib.activity;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 基础Activity
 */
public class BaseActivity extends Activity {

    private ProgressDialog mLoadingDialog;

    public void showLoadingProgress() {
        if (mLoadingDialog == null) mLoadingDialog = new ProgressDialog(this);
        mLoadingDialog.show();
    }

    public void dismissLoadingProgress() {
        if (mLoadingDialog != null) mLoadingDialog.dismiss();
    }
}
