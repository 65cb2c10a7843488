/*
 * Logs at info or error level with the class's simple name as tag. A null message is logged as
 * "null".
 */
package com.quanenix.lib.utils;

import android.util.Log;

/**
 * 日志工具，以类名作为TAG
 */
public class LogUtil {

    public static void info(Class<?> cls, String msg) {
        Log.i(cls.getSimpleName(), String.valueOf(msg));
    }

    public static void error(Class<?> cls, String msg) {
        Log.e(cls.getSimpleName(), String.valueOf(msg));
    }
}
