package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.login.ThirdPartyLogin;
import com.my.ttsyyhc.bl.pay.WeChatPay;

/**
 * Shown instead of the login screen when WeChat is installed: sign in with WeChat, or go on to
 * the other ways of logging in.
 */
public class PreLoginActivity extends Activity implements View.OnClickListener, ThirdPartyLogin.LoginListener {

    /**
     * This uses the same check as the WeChat pay code, so both agree on whether WeChat is present.
     */
    public static boolean isWeChatInstalled(Context context) {
        return WeChatPay.isWeChatInstalled(context);
    }

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, PreLoginActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prelogin);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.sign_weixin_btn).setOnClickListener(this);
        findViewById(R.id.sign_other_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.sign_weixin_btn:
                // This activity is the login listener, so the result comes back through
                // onLoginSuccess or onLoginFailure.
                ThirdPartyLogin.getInstance(this).loginWithWechat(this);
                break;
            case R.id.sign_other_btn:
                // finish runs before LoginActivity starts, so back from the login screen skips
                // this one.
                finish();
                LoginActivity.start(this);
                break;
        }
    }

    @Override
    public void onLoginSuccess() {
        close(null);
    }

    @Override
    public void onLoginFailure(String error) {
        close(error);
    }

    /** The listener runs on a worker thread; the screen closes either way, with a toast on failure. */
    private void close(final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null error means success, so no toast is shown and the screen just closes.
                if (error != null) {
                    Toast.makeText(PreLoginActivity.this, "登录失败，请稍候重试:" + error, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });
    }
}
