/*
 * Holds fixed user-facing error messages for parse failures, unknown errors and network connection
 * failures.
 */
package com.quanenix.lib.http.constants;

public final class HttpRemind {

    /**
     * parse failure
     */
    public static final String ERROR_PARSE = "无法解析数据";

    /**
     * unknown failure
     */
    public static final String ERROR_OTHER = "出现错误了";

    /*
     * network connection
     */
    public static final String ERROR_FAIL_CONNECTION = "无法连接到网络，请检查网络设置。";
}
