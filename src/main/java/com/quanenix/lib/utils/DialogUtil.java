/*
 * Builds a Dialog with no title bar around a given view. requestWindowFeature comes before
 * setContentView, as the platform requires.
 */
package com.quanenix.lib.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public class DialogUtil {

    /**
     * 以自定义视图创建无标题对话框
     */
    public static Dialog createCustomDialog(Context context, View view) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        return dialog;
    }
}
