/*
 * Collects an email address and sends it to ForgetPasswordRequest to start password recovery.
 * submitEmail rejects an empty field with a toast. Otherwise it shows a progress dialog and builds
 * a main-thread Handler, and both request callbacks post their text to that handler, which
 * dismisses the dialog and toasts the text. The screen stays open after either outcome, so the
 * user can submit again.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.util.text.StringUtils;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.bizinterface.ForgetPasswordRequest;

public class FindpasswordActivity extends Activity implements View.OnClickListener {
    /**
     * email地址输入框
     */
    EditText emailInput;
    /**
     * Replaced by a new request object on each submission.
     */
    ForgetPasswordRequest resetTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    void initViews() {
        setContentView(R.layout.activity_findpd);
        findViewById(R.id.back).setOnClickListener(this);
        emailInput = (EditText) findViewById(R.id.input_mail);
        findViewById(R.id.confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.confirm:
                submitEmail();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 提交邮箱
     */
    private void submitEmail() {
        String email = emailInput.getText().toString();
        // When StringUtils.isEmpty reports the text empty, only the prompt toast is shown; no
        // dialog or request is created.
        if (StringUtils.isEmpty(email)) {
            Toast.makeText(this, "请输入您的邮箱", Toast.LENGTH_LONG).show();
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, null, "密码找回中...");
            final Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // Both message codes dismiss the dialog and show msg.obj as a long toast, so
                    // the outcome text reaches the user the same way for either code.
                    switch (msg.what) {
                        case 0:
                            progressDialog.dismiss();
                            Toast.makeText(FindpasswordActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            progressDialog.dismiss();
                            Toast.makeText(FindpasswordActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                            break;
                    }
                }
            };
            resetTask = new ForgetPasswordRequest(this);
            resetTask.forgetPassword(new ForgetPasswordRequest.ForgetPasswordCallback() {
                @Override
                public void onSuccess(String msg) {
                    Message message = new Message();
                    message.what = 0;
                    message.obj = msg;
                    handler.sendMessage(message);
                }

                @Override

                public void onFailure(String error) {
                    // The failure reason is posted with what 0, which the handler treats the same
                    // as code 1: dismiss, then toast.
                    Message message = new Message();
                    message.what = 0;
                    message.obj = error;
                    handler.sendMessage(message);
                }
            }, email);
        }
    }

}
