/*
 * Holds one ProgressDialog per activity and builds it on the first show. A dismiss before any show
 * does nothing, and later shows reuse the same dialog.
 */
package com.quanenix.lib.activity;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * 基础Activity共用的加载进度框：首次显示时创建
 */
final class LoadingDialog {

    private final Activity mActivity;
    private ProgressDialog mDialog;

    LoadingDialog(Activity activity) {
        mActivity = activity;
    }

    void show() {
        if (mDialog == null) mDialog = new ProgressDialog(mActivity);
        mDialog.show();
    }

    void dismiss() {
        if (mDialog != null) mDialog.dismiss();
    }
}
