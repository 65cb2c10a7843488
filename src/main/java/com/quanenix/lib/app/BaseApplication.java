/*
 * An Application that keeps, for each Activity class, the most recently created instance that is
 * still alive. It does this through lifecycle callbacks registered in onCreate, and getActivity
 * looks an instance up. Creating a second instance of a class replaces the first in the map.
 */
package com.quanenix.lib.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * 基础Application：记录当前存活的Activity
 */
public class BaseApplication extends Application {

    private final Map<Class<?>, Activity> mActivities = new HashMap<Class<?>, Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                mActivities.put(activity.getClass(), activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Removes the entry only if it is still this instance. For example, A1 created,
                // then A2 created and replacing A1, then A1 destroyed: the entry stays A2.
                if (mActivities.get(activity.getClass()) == activity) {
                    mActivities.remove(activity.getClass());
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * 获取该类当前存活的Activity，没有则返回null
     */
    public Activity getActivity(Class<?> cls) {
        return mActivities.get(cls);
    }
}
