/*
 * Binds one checkbox to the clipboard flag in AppSettings, and writes each change straight back.
 * Only the back button is registered for clicks, so onClick always closes the screen.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.prefs.AppSettings;

/**
 * Settings: whether the text screens read the clipboard.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.back).setOnClickListener(this);
        CheckBox clipboard = (CheckBox) findViewById(R.id.clipboard_btn);
        // The stored value is set before the listener is attached, so loading it doesn't write it
        // back.
        clipboard.setChecked(AppSettings.getInstance(this).isClipboardEnable());
        clipboard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.getInstance(SettingsActivity.this).setClipboardEnable(isChecked);
            }
        });
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
