/*
 * Stores the application instance in a static field during onCreate, so getInstance returns null
 * until then.
 */
package com.velnoro.ysgq.app;

import com.quanenix.lib.app.BaseApplication;

public class App extends BaseApplication {

    private static App sInstance;

    public static App getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
