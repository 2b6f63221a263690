/*
 * Parses an int and returns the given default for null or malformed text.
 */
package com.my.util;

public class IntMath {

    /**
     * 字符串转int，转不了返回默认值
     */
    public static int parseInt(String s, int def) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
