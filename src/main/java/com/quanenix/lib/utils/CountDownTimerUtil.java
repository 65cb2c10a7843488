package com.quanenix.lib.utils;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class CountDownTimerUtil {

    private final long mMillisInFuture;
    private final long mCountdownInterval;
    private long mStopTimeInFuture;
    /**
     * boolean representing if the timer was cancelled
     */
    private boolean mCancelled = false;

    /**
     * @param millisInFuture The number of millis in the future from the call  to {@link #start()} until the  countdown is done and {@link #onFinish()} is called.
     * @param countDownInterval The interval along the way to receive {@link #onTick(long)} callbacks.
     */
    public CountDownTimerUtil(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    /**
     * Cancel the countdown.
     */
    public final synchronized void cancel() {
        // This is set under the lock, so a message already waiting on the lock sees it and stops.
        // onCancel runs even if the timer never started.
        mCancelled = true;
        mHandler.removeMessages(MSG);
        onCancel();
    }

    public void onCancel() {
    }

    /**
     * Start the countdown.
     */
    public final synchronized CountDownTimerUtil start() {
        mCancelled = false;
        // A zero or negative duration finishes at once, synchronously, with no tick.
        if (mMillisInFuture <= 0) {
            onFinish();
        } else{
            // elapsedRealtime is monotonic, so wall-clock changes do not move the deadline.
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }

        return this;
    }

    /**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();

    private static final int MSG = 1;

    // handles counting down
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CountDownTimerUtil.this) {
                if (mCancelled) {
                    return;
                }

                final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                if (millisLeft <= 0) {
                    onFinish();
                } else if (millisLeft < mCountdownInterval) { // no tick, just delay until done
                    sendMessageDelayed(obtainMessage(MSG), millisLeft); //最后一次执行
                } else {
                    // If the interval is 1000 and onTick takes 2500 ms, the delay goes from -1500
                    // to 500, so missed ticks are skipped and the delay stays within [0,
                    // interval].
                    long lastTickStart = SystemClock.elapsedRealtime();
                    onTick(millisLeft);
                    // take into account user's onTick taking time to execute
                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();
                    // special case: user's onTick took more than interval to
                    // complete, skip to next interval
                    while (delay < 0) delay += mCountdownInterval;
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };
}
