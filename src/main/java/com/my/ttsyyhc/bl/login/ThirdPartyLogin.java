/*
 * Signs in with a platform account through PlatformSignIn. The openId and nickname it returns are
 * then sent to ThirdPartyLoginRequest. On success the pay info is refreshed before the listener
 * hears of it; a server failure passes its reason to the listener. One shared instance serves all
 * three platforms, which differ only by the platform name string.
 */
package com.my.ttsyyhc.bl.login;

import android.content.Context;

import com.my.ttsyyhc.bl.bizinterface.ThirdPartyLoginRequest;
import com.my.ttsyyhc.bl.pay.PayInfoManager;
import com.platform.signin.PlatformSignIn;

/**
 * Signs in through a platform (WeChat, QQ, Weibo), then logs that identity in with the server
 * (ThirdPartyLoginRequest saves the session). The listener is called on a worker thread.
 */
public class ThirdPartyLogin {

    public interface LoginListener {
        void onLoginSuccess();

        void onLoginFailure(String error);
    }

    private static ThirdPartyLogin instance;
    private Context context;

    public static synchronized ThirdPartyLogin getInstance(Context context) {
        if (instance == null)
            instance = new ThirdPartyLogin();
        // The context is replaced on every call, so a login uses whichever context was given last
        // before it started.
        instance.context = context;
        return instance;
    }

    public void loginWithWechat(LoginListener listener) {
        login("weixin", listener);
    }

    public void loginWithQQ(LoginListener listener) {
        login("qq", listener);
    }

    public void loginWithSina(LoginListener listener) {
        login("sina", listener);
    }

    private void login(final String platform, final LoginListener listener) {
        // Copied now so callbacks keep this login's context even if getInstance is called again
        // meanwhile.
        final Context ctx = context;
        PlatformSignIn.signIn(ctx, platform, new PlatformSignIn.Callback() {
            @Override
            public void onSignIn(String openId, String nickName) {
                new ThirdPartyLoginRequest(ctx).thirdPartyLogin(new ThirdPartyLoginRequest.ThirdPartyLoginCallback() {
                    @Override
                    public void onSuccess(String descInfo) {
                        // Pay info is refreshed before onLoginSuccess, so the listener sees the
                        // signed-in state.
                        PayInfoManager.getInstance(ctx).update();
                        listener.onLoginSuccess();
                    }

                    @Override
                    public void onFailure(String reason) {
                        listener.onLoginFailure(reason);
                    }
                }, platform, openId, openId, nickName, "0", "", "", "", "", "");
            }
        });
    }
}
