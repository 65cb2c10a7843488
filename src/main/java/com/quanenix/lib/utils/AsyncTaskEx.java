/*
 * Runs doInBackground on a shared cached thread pool and every other callback on the main looper.
 * execute runs onPreExecute on the main thread, hands the work to the pool, and posts
 * onPostExecute with the result back. runOnMain runs a callback at once when already on the main
 * thread and posts it otherwise, so an execute called on the main thread runs onPreExecute before
 * it returns.
 */
package com.quanenix.lib.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步任务：doInBackground 在后台线程执行，其余回调都在主线程执行。execute 可在任何线程调用。
 */
public abstract class AsyncTaskEx<Params, Progress, Result> {

    /**
     * Shared by all tasks. A cached pool starts a new thread whenever none is idle, so tasks never
     * wait in a queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @SafeVarargs
    public final AsyncTaskEx<Params, Progress, Result> execute(final Params... params) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onPreExecute();
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        // If this throws, the exception ends the pool task and onPostExecute is
                        // never called.
                        final Result result = doInBackground(params);
                        runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                onPostExecute(result);
                            }
                        });
                    }
                });
            }
        });
        return this;
    }

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == mHandler.getLooper()) runnable.run();
        else mHandler.post(runnable);
    }
}
