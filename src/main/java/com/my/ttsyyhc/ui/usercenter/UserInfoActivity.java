/*
 * Shows the session's name, telephone and weixin values, opens ModifyActivity to edit each one,
 * and logs out. The values are read in onResume, so an edit made in ModifyActivity shows when the
 * user comes back. Log out first calls PayInfoManager.verifyOrUpdate. Only on success is the
 * session cleared, the user center told to refresh, and the screen closed; on failure the error is
 * shown and the user stays signed in.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.pay.PayInfoManager;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.ttsyyhc.ui.main.fragment.UserCenterFragment;

/**
 * The session's name, phone and WeChat, each opening ModifyActivity (key_type 0, 1, 2), and log
 * out, which PayInfoManager allows only when the coins are synced.
 */
public class UserInfoActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.username_layout).setOnClickListener(this);
        findViewById(R.id.phonenm_layout).setOnClickListener(this);
        findViewById(R.id.wx_layout).setOnClickListener(this);
        findViewById(R.id.quit).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserSession session = UserSession.getInstance(this);
        ((TextView) findViewById(R.id.username)).setText(session.name);
        ((TextView) findViewById(R.id.phonenm)).setText(session.telephone);
        ((TextView) findViewById(R.id.wx)).setText(session.weixin);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.username_layout:
                modify(0);
                break;
            case R.id.phonenm_layout:
                modify(1);
                break;
            case R.id.wx_layout:
                modify(2);
                break;
            case R.id.quit:
                PayInfoManager.getInstance(this).verifyOrUpdate(new PayInfoManager.PayCallback() {
                    @Override
                    public void onSuccess() {
                        // The session is cleared before sendUserInfoUpdate, so whatever that
                        // update reads sees the logged-out state.
                        UserSession.getInstance(UserInfoActivity.this).logout();
                        UserCenterFragment.sendUserInfoUpdate();
                        finish();
                    }

                    @Override
                    public void onFailed(String error) {
                        // The error text from PayInfoManager is shown unchanged, and the screen
                        // stays open.
                        Toast.makeText(UserInfoActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
                break;
        }
    }

    /**
     * The field to edit goes as the int extra key_type: 0 for name, 1 for telephone, 2 for weixin,
     * matching the cases in onClick.
     */
    private void modify(int type) {
        startActivity(new Intent(this, ModifyActivity.class).putExtra("key_type", type));
    }
}
