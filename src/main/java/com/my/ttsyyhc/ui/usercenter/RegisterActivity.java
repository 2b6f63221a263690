/*
 * Takes an email and a password typed twice, checks them locally, then sends a registration
 * request with the account type "email". A progress dialog is shown while the request runs. Both
 * callbacks go through done(), which dismisses the dialog and shows the returned text. On success
 * the pay info is refreshed and the screen closes; on failure it stays open for another try.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.bizinterface.UserRegisterRequest;
import com.my.ttsyyhc.bl.pay.PayInfoManager;

/**
 * Registers with email and password (1003); the request saves the new session.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        emailInput = (EditText) findViewById(R.id.input_email);
        passwordInput = (EditText) findViewById(R.id.input_pd);
        confirmInput = (EditText) findViewById(R.id.confirm_pd);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.confirm:
                register();
                break;
        }
    }

    private void register() {
        String email = emailInput.getText().toString();
        String password = passwordInput.getText().toString();
        // The checks run in order and stop at the first problem: empty email, then empty password,
        // then a mismatch with the confirm field, so only one toast is shown.
        if (email.isEmpty()) {
            Toast.makeText(this, "请输入您的邮箱", Toast.LENGTH_LONG).show();
        } else if (password.isEmpty()) {
            Toast.makeText(this, "请输入您的密码", Toast.LENGTH_LONG).show();
        } else if (!password.equals(confirmInput.getText().toString())) {
            Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_LONG).show();
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, null, "注册中...");
            new UserRegisterRequest(this).userRegister(new UserRegisterRequest.UserRegisterCallback() {
                @Override
                public void onSuccess(String descInfo) {
                    // The pay info is refreshed only after registration succeeds, before the
                    // screen is closed.
                    PayInfoManager.getInstance(RegisterActivity.this).update();
                    done(progressDialog, descInfo, true);
                }

                @Override
                public void onFailure(String reason) {
                    done(progressDialog, reason, false);
                }
            }, "email", email, password);
        }
    }

    /**
     * The callbacks may arrive off the UI thread, so dismissing, the toast and finish() are posted
     * with runOnUiThread. close is true only on success, so after a failure the typed values stay
     * in place.
     */
    private void done(final ProgressDialog progressDialog, final String text, final boolean close) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                Toast.makeText(RegisterActivity.this, text, Toast.LENGTH_SHORT).show();
                if (close) {
                    finish();
                }
            }
        });
    }
}
