/*
 * Gives the app id sent in requests, which is the application's package name.
 */
package com.my.ttsyyhc.bl.bizinterface;

import android.content.Context;

/**
 * 请求里标识本应用的id（"ap"）
 */
public class AppIdentity {

    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
