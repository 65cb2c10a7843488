/*
 * Sends in-process broadcasts through LocalBroadcastManager and shows or hides loading indicator
 * views. Every broadcast uses the package name plus ".broadcast" as its action and puts an integer
 * code under the "intent" extra, so receivers registered for that action tell messages apart by
 * the code. The class-aware progress overload first tries to call showLoadingProgress or
 * dismissLoadingProgress directly on a live activity found through BaseApplication, and falls back
 * to the broadcast otherwise.
 */
package com.quanenix.lib.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.quanenix.lib.R;
import com.quanenix.lib.app.BaseApplication;
import com.quanenix.lib.utils.LogUtil;
import com.quanenix.lib.widget.GifView;

/**
 * 基础应用类
 */
public class BaseUtils {

    /**
     * 请求应用退出
     */
    public static final void requestExit(Context context) {

        // The package lookup only supplies the name for the action; if it throws
        // NameNotFoundException the error is logged and nothing is sent, so callers never see an
        // exception.
        try {

            final PackageInfo packageinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            final Intent intent = new Intent();

            // Local broadcasts stay inside this process, so a receiver must be registered with
            // LocalBroadcastManager for exactly this action string to get the message.
            intent.setAction(packageinfo.packageName + ".broadcast");

            // Fixed code for the exit request; it differs from the 36864 code that
            // sendProgressBroadcast puts on the same action.
            intent.putExtra("intent", 36866);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } catch (final PackageManager.NameNotFoundException e) {
            LogUtil.error(BaseUtils.class, e.getMessage());
        }
    }


    /**
     * 关闭或显示加载进度条
     *
     * @param context
     * @param state
     */
    public static void sendProgressBroadcast(Context context, Boolean state) {

        try {

            final PackageInfo packageinfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);

            final Intent intent = new Intent();

            intent.setAction(packageinfo.packageName + ".broadcast");

            intent.putExtra("intent", 36864);
            // The show or hide flag travels beside the progress code under the "state" key.
            intent.putExtra("state", state);

            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } catch (final PackageManager.NameNotFoundException e) {
            LogUtil.error(BaseUtils.class, e.getMessage());
        }
    }

    /**
     * 关闭或显示加载进度条
     *
     * @param context
     * @param state
     */
    public static void sendProgressBroadcast(Context context, Boolean state, Class actCls) {

        if (actCls == null) {
            sendProgressBroadcast(context, state);
        } else {
            // A direct call happens only when the application object is a BaseApplication and
            // getActivity returns one of the three base activity types; a null result fails every
            // instanceof test and, like any other type, falls back to the broadcast.
            if (context.getApplicationContext() instanceof BaseApplication) {
                BaseApplication app = (BaseApplication) context.getApplicationContext();
                Activity act = app.getActivity(actCls);
                if (act instanceof BaseActivity) {
                    // Unboxing state throws NullPointerException when it is null, so this path
                    // needs a non-null flag; true shows and false dismisses.
                    if (state)
                        ((BaseActivity) act).showLoadingProgress();
                    else
                        ((BaseActivity) act).dismissLoadingProgress();
                } else if (act instanceof BaseFragmentActivity) {
                    if (state)
                        ((BaseFragmentActivity) act).showLoadingProgress();
                    else
                        ((BaseFragmentActivity) act).dismissLoadingProgress();
                } else if (act instanceof BaseAppCompatActivity) {
                    if (state)
                        ((BaseAppCompatActivity) act).showLoadingProgress();
                    else
                        ((BaseAppCompatActivity) act).dismissLoadingProgress();
                } else {
                    sendProgressBroadcast(context, state);
                }
            } else
                sendProgressBroadcast(context, state);


        }
    }

    /**
     * 发送广播信息
     *
     * @param act
     * @param res
     */
    public static final void sendBroadcast(Context act, int res) {
        sendBroadcast(act, res, null);
    }

    /**
     * 发送广播信息
     *
     * @param act
     * @param res
     * @param bundle
     */
    public static final void sendBroadcast(Context act, int res, Bundle bundle) {

        try {

            final PackageInfo packageinfo = act.getPackageManager().getPackageInfo(
                    act.getPackageName(), 0);

            final Intent intent = new Intent();

            intent.setAction(packageinfo.packageName + ".broadcast");

            intent.putExtra("intent", res);

            // The bundle's entries are added after the code, so a bundle carrying its own "intent"
            // key replaces the code.
            if (bundle != null) {
                intent.putExtras(bundle);
            }

            LocalBroadcastManager.getInstance(act).sendBroadcast(intent);

        } catch (final PackageManager.NameNotFoundException e) {
            LogUtil.error(BaseUtils.class, e.getMessage());
        }

    }

    /**
     * 显示进度条
     *
     * @param progressBar
     */
    public static void showProgress(Context context, View... progressBar) {
        // A null array is ignored and null elements fall through every branch; all other views
        // become VISIBLE, and only an ImageView also gets the animation.
        if (null != progressBar) {
            for (View v : progressBar) {
                if (v instanceof ImageView) {
                    v.setVisibility(View.VISIBLE);
                    // 设置旋转动画
                    Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.rotate_progress);
                    LinearInterpolator lin = new LinearInterpolator();
                    operatingAnim.setInterpolator(lin);
                    v.startAnimation(operatingAnim);
                } else if (v instanceof ProgressBar) {
                    v.setVisibility(View.VISIBLE);
                } else if (v instanceof GifView) {
                    v.setVisibility(View.VISIBLE);
                } else if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * 隐藏进度条
     *
     * @param progressBar
     */
    public static void dismissProgress(View... progressBar) {
        // INVISIBLE keeps each indicator's layout space; an ImageView also loses the rotation
        // started by showProgress, so a later show restarts it.
        if (null != progressBar) {
            for (View v : progressBar) {
                if (v instanceof ImageView) {
                    v.setVisibility(View.INVISIBLE);
                    // 停止动画
                    v.clearAnimation();
                } else if (v instanceof ProgressBar) {
                    v.setVisibility(View.INVISIBLE);
                } else if (v instanceof GifView) {
                    v.setVisibility(View.INVISIBLE);
                } else if (v != null) {
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

}
