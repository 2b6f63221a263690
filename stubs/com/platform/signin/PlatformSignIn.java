// Stand-in for the platform sign-in SDKs (WeChat/QQ/Weibo) behind ThirdPartyLogin: answers an identity made from the platform name and the device id.
package com.platform.signin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

public class PlatformSignIn {

    public interface Callback {
        void onSignIn(String openId, String nickName);
    }

    public static void signIn(Context context, final String platform, final Callback callback) {
        final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onSignIn(platform + "_" + deviceId, platform + "用户" + deviceId);
            }
        });
    }
}
