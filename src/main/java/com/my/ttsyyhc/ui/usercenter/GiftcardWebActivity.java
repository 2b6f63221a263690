/*
 * Shows the gift-card web page in a WebView. It loads the configured gift-card URL with the
 * current user's id and session id appended as the userid and sid query parameters, and the back
 * control closes the screen.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.user.UserSession;

public class GiftcardWebActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    void initViews() {
        setContentView(R.layout.activity_giftcard_webview);
        findViewById(R.id.back).setOnClickListener(this);

        WebView webView = (WebView) findViewById(R.id.giftcard_webview);
        // The address takes the form base?userid=<userId>&sid=<sid>. The values are read from
        // UserSession once, when the page is first loaded.
        webView.loadUrl(String.format("%s?userid=%s&sid=%s", ConfigManager.getInstance(this).getGiftCardUrl(), UserSession.getInstance(this).userId,
                UserSession.getInstance(this).sid));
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
