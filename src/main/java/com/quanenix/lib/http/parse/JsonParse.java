/*
 * Turns JSON text into an object of a given class, or into a generic type such as a list through a
 * Gson TypeToken. A new Gson is built for each call.
 */
package com.quanenix.lib.http.parse;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * 用gson把JSON文本转为对象或列表
 */
public class JsonParse {

    public static <T> T parse(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }

    public static Object parseList(String json, TypeToken typeToken) {
        return new Gson().fromJson(json, typeToken.getType());
    }
}
