/*
 * Shows the about screen: a version line built from the installed package's versionName and two
 * contact lines read from ConfigManager. The back control closes the screen.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.config.ConfigManager;

public class AboutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    void initViews() {
        setContentView(R.layout.activity_about);
        findViewById(R.id.back).setOnClickListener(this);

        TextView textView2 = (TextView) findViewById(R.id.textView2);
        textView2.setText(getVersionText());

        TextView textView3 = (TextView) findViewById(R.id.textView3);
        TextView textView4 = (TextView) findViewById(R.id.textView4);

        // Both contact lines are read once, while the views are built, and nothing in this screen
        // sets them again while it stays open.
        textView3.setText(ConfigManager.getInstance(this).getAboutContact1());
        textView4.setText(ConfigManager.getInstance(this).getAboutContact2());
    }

    /**
     * Joins about_ver_prefix, a space and the versionName, so a versionName of 1.2 gives the
     * prefix followed by " 1.2". If the package lookup or the string building throws, the trace is
     * printed and about_ver_get_fail is returned instead, so the caller gets display text in
     * either case.
     */
    public String getVersionText() {
        String text = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = packageInfo.versionName;
            text = getString(R.string.about_ver_prefix) + " " + version;
        } catch (Exception e) {
            e.printStackTrace();
            text = getString(R.string.about_ver_get_fail);
        }
        return text;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

}
