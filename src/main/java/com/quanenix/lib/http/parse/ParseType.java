/*
 * Integer codes for Parse.parseType that select JSON or XML handling.
 */
package com.quanenix.lib.http.parse;

public class ParseType {
    public static final int JSON = 0x000000001;
    public static final int XML = 0x000000002;
}
