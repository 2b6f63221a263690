/*
 * Signs the user in with email and password, or through WeChat, QQ or Weibo via ThirdPartyLogin,
 * and links to registration and password recovery. Email login stores the credentials in
 * UserSession before calling UserLoginRequest, whose callbacks post to a Handler built inside
 * login(). Third-party results arrive through the LoginListener methods, which post to the field
 * handler instead. That handler closes the screen for any outcome and adds a toast on failure.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.util.log.DebugLogger;
import com.my.util.text.StringUtils;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.bizinterface.UserLoginRequest;
import com.my.ttsyyhc.bl.login.ThirdPartyLogin;
import com.my.ttsyyhc.bl.pay.PayInfoManager;
import com.my.ttsyyhc.bl.user.UserSession;

public class LoginActivity extends Activity implements View.OnClickListener, ThirdPartyLogin.LoginListener {

    /**
     * Starts the screen from any activity; a launch exception is printed and not passed on.
     */
    public static void start(Activity activity) {
        try {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    UserLoginRequest loginTask;
    private EditText emailInput;
    private EditText passwordInput;

    /**
     * Serves only the third-party callbacks. what 1 shows the error after a failure prefix, and
     * every message, including the what 0 sent by onLoginSuccess, ends with finish().
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String err = (String) msg.obj;
                    Toast.makeText(LoginActivity.this, "登录失败，请稍候重试:" + err, Toast.LENGTH_SHORT).show();
                    break;
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    void initViews() {
        setContentView(R.layout.activity_login);
        findViewById(R.id.skip).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.forget_pd).setOnClickListener(this);
        findViewById(R.id.wx).setOnClickListener(this);
        findViewById(R.id.qq).setOnClickListener(this);
        findViewById(R.id.wb).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_pd);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.skip:
                // The login screen finishes before registration opens, so leaving registration
                // does not return here.
                finish();
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.forget_pd:
                startActivity(new Intent(this, FindpasswordActivity.class));
                break;
            case R.id.wx:
                // Each third-party login is passed this activity, which implements
                // ThirdPartyLogin.LoginListener, so its result can come back through
                // onLoginSuccess or onLoginFailure.
                ThirdPartyLogin.getInstance(this).loginWithWechat(this);
                break;

            case R.id.qq:
                ThirdPartyLogin.getInstance(this).loginWithQQ(this);
                break;

            case R.id.wb:
                ThirdPartyLogin.getInstance(this).loginWithSina(this);
                break;
            case R.id.confirm:
                login();
                break;
        }
    }

    /**
     * 提交用户登录信息
     */
    private void login() {
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        // 检查用户和密码
        if (StringUtils.isEmpty(email)) {
            Toast.makeText(this, "请输入您的邮箱", Toast.LENGTH_LONG).show();
        } else if (StringUtils.isEmpty(password)) {
            Toast.makeText(this, "请输入您的密码", Toast.LENGTH_LONG).show();
        } else {
            // The email, the password and the auth type email are written to the session before
            // the request is sent. Nothing here clears them if the login fails.
            UserSession.getInstance(this).authName = email;
            UserSession.getInstance(this).authPassword = password;
            UserSession.getInstance(this).authType = "email";

            // 发送登录请求
            final ProgressDialog progressDialog = ProgressDialog.show(this, null, "登录中...");
            // Local handler for email login. Success refreshes pay info and closes the screen,
            // failure toasts the error and keeps the screen open for another try.
            final Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            progressDialog.dismiss();
                            // 登录成功
                            String userInfo = (String) msg.obj;
                            Toast.makeText(LoginActivity.this, userInfo, Toast.LENGTH_SHORT).show();
                            // 通知更新支付信息
                            PayInfoManager.getInstance(LoginActivity.this).update();
                            finish();
                            break;
                        case 1:
                            // 登录失败，请稍候重试
                            progressDialog.dismiss();
                            String err = (String) msg.obj;
                            Toast.makeText(LoginActivity.this, err, Toast.LENGTH_SHORT).show();
                            return;
                    }
                    finish();
                }
            };
            loginTask = new UserLoginRequest(this);
            loginTask.userLogin(new UserLoginRequest.UserLoginCallback() {

                @Override
                public void onSuccess(String userinfo) {
                    Message message = new Message();
                    message.what = 0;
                    message.obj = userinfo;
                    handler.sendMessage(message);
                }

                @Override
                public void onFailure(String error) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = error;
                    handler.sendMessage(message);
                }
            }, "email", email, password);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Logs the result and posts what 0 with no payload. The field handler has no case for it, so
     * it only finishes the screen.
     */
    @Override
    public void onLoginSuccess() {
        DebugLogger.info("ThirdPartLogin", "onSuccess LoginActivity");
        Message message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    @Override
    public void onLoginFailure(String error) {
        Message message = new Message();
        message.what = 1;
        message.obj = error;
        handler.sendMessage(message);
    }
}
