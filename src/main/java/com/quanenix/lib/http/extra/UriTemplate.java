/*
 * Fills a URI template by replacing each {name} variable, left to right, with the next argument,
 * URL-encoded, and then parses the result as a URI. Only the order counts; names are ignored.
 */
package com.quanenix.lib.http.extra;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URI模板：按顺序用参数替换 {name} 变量，参数值经URL编码
 */
public class UriTemplate {

    /**
     * A variable is braces around one or more characters other than slash or braces, so "{}" and
     * "{a/b}" stay literal.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\{[^/{}]+\\}");

    private final String mTemplate;

    public UriTemplate(String template) {
        mTemplate = template;
    }

    public URI expand(Object... values) {
        Matcher matcher = VARIABLE.matcher(mTemplate);
        StringBuffer result = new StringBuffer();
        int i = 0;
        while (matcher.find()) {
            // Too few values throws; extra values go unused.
            if (i >= values.length) {
                throw new IllegalArgumentException("not enough values for " + mTemplate);
            }
            // quoteReplacement makes appendReplacement copy the encoded text literally.
            matcher.appendReplacement(result, Matcher.quoteReplacement(encode(values[i++])));
        }
        matcher.appendTail(result);
        return URI.create(result.toString());
    }

    private static String encode(Object value) {
        try {
            // URLEncoder writes spaces as +, so they are turned into %20: "a b" becomes a%20b. A
            // null value becomes the text "null".
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
