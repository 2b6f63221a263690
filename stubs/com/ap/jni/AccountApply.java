// Stand-in for the native activation check com.ap.jni.AccountApply: always refuses.
package com.ap.jni;

import android.content.Context;

public class AccountApply {
    // 0 would mean activated; this stand-in always answers -1.
    public static int a(Context context, String deviceId, String imsi, String appId) {
        return -1;
    }
}
