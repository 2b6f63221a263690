/*
 * Parses JSON into the given class with fastjson and turns any exception into null.
 */
package com.my.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    /**
     * 解析失败返回null
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return JSON.parseObject(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }
}
