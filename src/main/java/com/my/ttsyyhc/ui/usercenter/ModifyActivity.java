/*
 * Edits one profile field chosen by the key_type extra: 1 is the phone number, 2 the WeChat id,
 * and 0 or any other value the user name. On confirm, putField writes the new value into
 * UserSession at once and keeps the old value. UpdateUserInfoRequest then reports back: on success
 * the session is saved, UserCenterFragment is notified and the screen closes. On failure the old
 * value is written back and the reason is toasted.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.bizinterface.UpdateUserInfoRequest;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.ttsyyhc.ui.main.fragment.UserCenterFragment;

public class ModifyActivity extends Activity implements View.OnClickListener {

    private int inputType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0, the user name, when the extra is missing.
        inputType = getIntent().getIntExtra("key_type", 0);
        initViews();
    }

    void initViews() {
        setContentView(R.layout.activity_modify_info);
        findViewById(R.id.skip).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.confirm).setOnClickListener(this);
        inputField = (EditText) findViewById(R.id.input);
        // Only types 0 to 2 set a hint. Any other type keeps the layout's hint, while putField
        // still edits the name.
        switch (inputType) {
            case 0:
                inputField.setHint("请输入您的用户名");
                break;
            case 1:
                inputField.setHint("请输入您的手机号");
                break;
            case 2:
                inputField.setHint("请输入您的微信");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.skip:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            case R.id.confirm:
                final UserSession session = UserSession.getInstance(this);
                // The session holds the new value while the request runs, and old is kept so a
                // failure can put the previous value back.
                final String old = putField(session, inputField.getText().toString());
                new UpdateUserInfoRequest(this).updateUserInfo(new UpdateUserInfoRequest.UpdateUserInfoCallback() {
                    @Override
                    public void onSuccess(String descInfo) {
                        // runOnUiThread moves the save, the update notice and finish onto the main
                        // thread, whichever thread delivers the callback.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // save() is called only on success, after the server has accepted
                                // the change.
                                session.save();
                                UserCenterFragment.sendUserInfoUpdate();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final String reason) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The rollback writes the old value back without calling save(),
                                // so the in-memory session matches what it held before the tap.
                                putField(session, old);
                                Toast.makeText(ModifyActivity.this, reason, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
                break;
        }
    }

    /** Writes the value to the session field that key_type names and returns the field's old value. */
    private String putField(UserSession session, String value) {
        String old;
        switch (inputType) {
            case 1:
                old = session.telephone;
                session.telephone = value;
                break;
            case 2:
                old = session.weixin;
                session.weixin = value;
                break;
            // Type 0 and any type other than 1 or 2 edit the name; for example, type 5 replaces
            // session.name and returns its previous content.
            default:
                old = session.name;
                session.name = value;
        }
        return old;
    }

    private EditText inputField;

}
