/*
 * Server base URL and the version-check path that HttpBiz appends to it.
 */
package com.velnoro.ysgq.biz;

public class HttpConstants {
    public static final String BASE_URL="https://www.studyportal.example";
    public static final String VERSION="/xml/aotoupdate.ashx";
}
