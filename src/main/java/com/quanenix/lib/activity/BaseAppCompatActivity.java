/*
 * A FragmentActivity base that registers a local receiver for "<package>.broadcast" in onCreate
 * and unregisters it in onDestroy. The receiver reads the integer "intent" extra: 36864 shows or
 * hides the shared loading dialog, 36866 finishes the screen, and any other value goes to
 * onReceiveBroadcast. The three creation hooks run after registration.
 */
package com.quanenix.lib.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

/**
 * 基础Activity：按 onCreate(savedInstanceState, TAG)、findView()、initialize() 的顺序创建界面，
 * 并接收 BaseUtils 发出的 "<包名>.broadcast" 广播。
 */
public abstract class BaseAppCompatActivity extends FragmentActivity implements IBaseActivityExtend {

    /**
     * Taken from the runtime class at construction, so a subclass named Screen passes "Screen" to
     * onCreate(Bundle, String).
     */
    protected final String TAG = getClass().getSimpleName();

    private final LoadingDialog mLoadingDialog = new LoadingDialog(this);

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which falls through to onReceiveBroadcast.
            int value = intent.getIntExtra("intent", 0);
            if (value == 36864) {
                // A missing "state" extra counts as false and dismisses the dialog.
                if (intent.getBooleanExtra("state", false)) showLoadingProgress();
                else dismissLoadingProgress();
            } else if (value == 36866) {
                finish();
            } else {
                onReceiveBroadcast(value, intent.getExtras());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the hooks run, so broadcasts sent from within them are received.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter(getPackageName() + ".broadcast"));
        onCreate(savedInstanceState, TAG);
        findView();
        initialize();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // Closes a dialog that is still showing when the screen is destroyed.
        dismissLoadingProgress();
        super.onDestroy();
    }

    @Override
    public void sendBroadcast(int value, Bundle bundle) {
        BaseUtils.sendBroadcast(this, value, bundle);
    }

    @Override
    public void sendBroadcast(int value) {
        BaseUtils.sendBroadcast(this, value);
    }

    @Override
    public void onReceiveBroadcast(int value, Bundle bundle) {
    }

    @Override
    public void requestExit() {
        BaseUtils.requestExit(this);
    }

    @Override
    public void actionFinish(View v) {
        finish();
    }

    public void showLoadingProgress() {
        mLoadingDialog.show();
    }

    public void dismissLoadingProgress() {
        mLoadingDialog.dismiss();
    }
}
