/*
 * Reads and writes strings in one private preferences file, ttsyyhc_prefs.
 */
package com.my.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的键值存储（一个SharedPreferences文件）
 */
public class PrefsHelper {
    private final SharedPreferences prefs;

    /**
     * The application context is used, so the helper holds no reference to an activity.
     */
    private PrefsHelper(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ttsyyhc_prefs", Context.MODE_PRIVATE);
    }

    public static PrefsHelper getInstance(Context context) {
        return new PrefsHelper(context);
    }

    public void putString(String key, String value) {
        // apply() saves in the background without blocking the caller.
        prefs.edit().putString(key, value).apply();
    }

    public String getString(String key) {
        // A missing key returns null.
        return prefs.getString(key, null);
    }
}
