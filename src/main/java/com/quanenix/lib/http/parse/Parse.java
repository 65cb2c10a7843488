/*
 * Converts a response string into the caller's chosen type and stores it in parData; executeParse
 * returns this, so the result can be read straight off the call.
 */
package com.quanenix.lib.http.parse;

import com.google.gson.reflect.TypeToken;

/**
 * 请求后转对应的类型
 */
public class Parse {

    public Class<?> parCls;
    public TypeToken typeToken;
    public int parseType = ParseType.JSON;
    public Object parData;

    public Parse executeParse(String result) {
        if (parCls == String.class){
            parData = result;
        } else {
            // For JSON, a class takes precedence over a type token, and with neither the raw text
            // is kept; the XML case sets nothing.
            switch (parseType) {
                case ParseType.JSON:
                    if (parCls != null) {
                        parData = JsonParse.parse(result, parCls);
                    } else if (typeToken != null) {
                        parData = JsonParse.parseList(result, typeToken);
                    }else {
                        parData = result;
                    }
                    break;
                case ParseType.XML:

                    break;
            }
        }
        return this;
    }
}
