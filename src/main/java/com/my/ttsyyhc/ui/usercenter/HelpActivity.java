/*
 * Shows a web page passed in through the key_url extra, with an optional title extra, in a WebView
 * with JavaScript enabled. A chrome client shows the loading overlay until progress reaches 100. A
 * view client keeps links starting with http inside this WebView and puts each loaded page's title
 * into the title bar. The back control steps through the WebView history before closing the
 * screen, and the activity forwards pause, resume and destroy to the WebView.
 */
package com.my.ttsyyhc.ui.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.util.DensityUtils;
import com.my.util.text.StringUtils;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.controller.ProgressWheel;

public class HelpActivity extends Activity implements View.OnClickListener {

    WebView webView;
    TextView titleView;

    private RelativeLayout loadingLayout;
    private ProgressWheel progressWheel;

    /**
     * Launches the screen with only a URL, so the title view keeps its layout text until the first
     * page finishes and its title replaces it. Any launch exception is printed and not passed on.
     */
    public static void startWithUrl(Activity activity, String url) {
        try {
            Intent intent = new Intent(activity, HelpActivity.class);
            intent.putExtra("key_url", url);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as startWithUrl but also passes a title. The title is shown at once and is later
     * overwritten by the page's own title in onPageFinished.
     */
    public static void startWithTitle(Activity activity, String title, String url) {
        try {
            Intent intent = new Intent(activity, HelpActivity.class);
            intent.putExtra("title", title);
            intent.putExtra("key_url", url);
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    void initViews() {
        setContentView(R.layout.activity_help);
        findViewById(R.id.back).setOnClickListener(this);

        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        titleView = (TextView) findViewById(R.id.title);

        Intent intent = getIntent();
        // Read with getSerializableExtra; the String stored by putExtra comes back as that String,
        // and a missing extra gives null.
        String url = (String) intent.getSerializableExtra("key_url");
        String title = intent.getStringExtra("title");
        // The title extra is applied only when it is not empty.
        if (StringUtils.isNotEmpty(title)) {
            titleView.setText(title);
        }

        webView = (WebView) findViewById(R.id.webView1);
        webView.getSettings().setJavaScriptEnabled(true);

        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        progressWheel.setBarWidth(DensityUtils.dpToPx(1.5f));

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress 100 hides the overlay, and any lower value shows it again, so each new
                // navigation brings the overlay back until that page completes.
                if (100 == progress) {
                    loadingLayout.setVisibility(View.GONE);
                } else {
                    if (loadingLayout.getVisibility() != View.VISIBLE) {
                        loadingLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true marks every link as handled here. Links starting with http are
                // loaded in this WebView, and any other scheme is dropped, so no other app is
                // opened.
                if (url.startsWith("http")) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's own title replaces any title passed in through the intent, including
                // after each in-page navigation.
                titleView.setText(view.getTitle());
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // Back steps through the WebView history first and closes the screen only when no
                // earlier page is left.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Loads an empty page on destroy so the previous content stops, then frees the web view.
        webView.loadData("", "text/html; charset=UTF-8", null);
        webView.destroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing and resuming the WebView together with the activity keeps page work in step with
        // the screen's lifecycle.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }

}
