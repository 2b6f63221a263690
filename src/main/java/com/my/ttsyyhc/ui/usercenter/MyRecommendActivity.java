/*
 * Shows the signed-in session's userId as the recommend code. Only the back button gets a click
 * listener, so any click closes the screen.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.user.UserSession;

/**
 * Shows the user's own recommend code (the user id), which others enter in InputRecommendActivity.
 */
public class MyRecommendActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_recommend);
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.code)).setText(UserSession.getInstance(this).userId);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
