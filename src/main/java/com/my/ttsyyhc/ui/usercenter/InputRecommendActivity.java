/*
 * Takes a recommendation code from the user and submits it through RecommendCodeApi. submitCode
 * toasts when the field is empty. Otherwise it shows a progress dialog and builds a main-thread
 * Handler, and the API callbacks post success as what 0 and errors as what 1. Success refreshes
 * PayInfoManager and shows a long toast, an error shows a short toast, and the screen closes after
 * either.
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
import com.my.ttsyyhc.bl.bizinterface.RecommendCodeApi;
import com.my.ttsyyhc.bl.pay.PayInfoManager;

public class InputRecommendActivity extends Activity implements View.OnClickListener {

    EditText codeInput;
    /**
     * Replaced by a new API object on each submission.
     */
    RecommendCodeApi recommendTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    void initViews() {
        setContentView(R.layout.activity_input_code);
        findViewById(R.id.back).setOnClickListener(this);
        codeInput = (EditText) findViewById(R.id.input_code);
        findViewById(R.id.confirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.confirm:
                submitCode();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 提交code
     */
    private void submitCode() {
        String code = codeInput.getText().toString();
        // An empty code stops here with a prompt; no dialog or request is created.
        if (StringUtils.isEmpty(code)) {
            Toast.makeText(this, "请输入您的推荐码", Toast.LENGTH_LONG).show();
        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(this, null, "验证中，请稍候...");
            final Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // Only code 0 refreshes pay info. Both codes dismiss the dialog and show
                    // msg.obj, differing only in toast length.
                    switch (msg.what) {
                        case 0:
                            progressDialog.dismiss();
                            PayInfoManager.getInstance(InputRecommendActivity.this).update();
                            Toast.makeText(InputRecommendActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                            break;
                        case 1:
                            progressDialog.dismiss();
                            Toast.makeText(InputRecommendActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                            break;
                    }
                    // Runs for every message, including any unknown code, so the screen closes
                    // whether the code was accepted or not. The toast stays visible after the
                    // activity finishes.
                    finish();
                }
            };
            recommendTask = new RecommendCodeApi(this);
            recommendTask.activateRecommendCode(new RecommendCodeApi.RecommendCodeCallback() {

                @Override
                public void onSuccess(String msg) {
                    Message message = new Message();
                    message.what = 0;
                    message.obj = msg;
                    handler.sendMessage(message);
                }

                @Override
                public void onError(String error) {
                    Message message = new Message();
                    message.what = 1;
                    message.obj = error;
                    handler.sendMessage(message);
                }
            }, code);
        }
    }

}
