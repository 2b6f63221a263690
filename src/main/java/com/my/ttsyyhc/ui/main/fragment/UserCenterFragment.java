/*
 * Builds the user center page. The layout is inflated once in onCreate, and onCreateView hands
 * that same view back. onCreate wires every tappable row to onClick. refreshUserInfo fills in the
 * name, the coin line and the avatar. It runs on creation, on each resume, and whenever the static
 * sendUserInfoUpdate broadcasts the "UserInfoUpdate" action to the receiver registered in onCreate
 * and removed in onDestroy. The avatar is fetched by downloadBitmap on an AsyncTask thread and
 * posted back to the main thread through a Handler. A bottom ad loads only when a config bit
 * allows it.
 */
package com.my.ttsyyhc.ui.main.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.check.ox.sdk.OxStreamerView;
import com.my.util.log.DebugLogger;
import com.my.util.text.StringUtils;
import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.R;
import com.my.ttsyyhc.base.ui.RoundImageView;
import com.my.ttsyyhc.bl.coin.CoinPurchaseHelper;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.ttsyyhc.controller.ConfirmDialog;
import com.my.ttsyyhc.ui.usercenter.AboutActivity;
import com.my.ttsyyhc.ui.usercenter.CoinMarketActivity;
import com.my.ttsyyhc.ui.usercenter.HelpActivity;
import com.my.ttsyyhc.ui.usercenter.InputRecommendActivity;
import com.my.ttsyyhc.ui.usercenter.LoginActivity;
import com.my.ttsyyhc.ui.usercenter.MyRecommendActivity;
import com.my.ttsyyhc.ui.usercenter.PreLoginActivity;
import com.my.ttsyyhc.ui.usercenter.SettingsActivity;
import com.my.ttsyyhc.ui.usercenter.UserInfoActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class UserCenterFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = UserCenterFragment.class.getSimpleName();
    View rootView;

    private OxStreamerView adView;
    RoundImageView userIcon;
    TextView shareText;
    TextView coinCountText;
    TextView userNameText;

    /**
     * Set once the views are bound in onCreate. While it is false, refreshUserInfo returns without
     * doing anything, so it never touches unbound text and image views.
     */
    boolean created = false;
    /**
     * Registered on the host activity in onCreate and unregistered in onDestroy. The two calls
     * must stay paired, or the activity leaks the receiver or unregisterReceiver throws.
     */
    UserInfoReceiver userInfoReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The image loader must be set up before any view is inflated or loaded here.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated here rather than in onCreateView. The activity's pager is used
        // only for layout parameters, since attach is false; onCreateView just returns this view.
        ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.viewpager);
        rootView = inflater.inflate(R.layout.user_center, container, false);
        rootView.findViewById(R.id.recommend_get_coin).setOnClickListener(this);
        rootView.findViewById(R.id.inputrecommend).setOnClickListener(this);
        rootView.findViewById(R.id.earn_coin).setOnClickListener(this);
        rootView.findViewById(R.id.buy_coin).setOnClickListener(this);
        rootView.findViewById(R.id.help).setOnClickListener(this);
        rootView.findViewById(R.id.about).setOnClickListener(this);
        rootView.findViewById(R.id.settings).setOnClickListener(this);
        shareText = (TextView)rootView.findViewById(R.id.coin_share);
        coinCountText = (TextView)rootView.findViewById(R.id.coin_count);
        userIcon = (RoundImageView)rootView.findViewById(R.id.usericon);
        userIcon.setOnClickListener(this);
        userNameText = (TextView) rootView.findViewById(R.id.username);

        // Must be set before refreshUserInfo, which would otherwise return early and leave the
        // views at their layout defaults.
        created = true;
        refreshUserInfo();

        userInfoReceiver = new UserInfoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // This action string must match the one sent by sendUserInfoUpdate, or updates never
        // arrive.
        intentFilter.addAction("UserInfoUpdate");
        getActivity().registerReceiver(userInfoReceiver, intentFilter);

        adView = (OxStreamerView)rootView.findViewById(R.id.TMBrView);
        // onCreate runs on the main thread, so runOnUiThread executes loadBottomAd immediately
        // rather than queueing it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadBottomAd();
            }
        });
    }

    /**
     * Loads the ad only when bit 4 of the config value is set. A value of 5 (binary 101) loads it;
     * 3 (binary 011) only logs that the ad is closed.
     */
    private void loadBottomAd() {
        int adCount = ConfigManager.getInstance(getActivity()).getStoreVerifyAdCount();
        if ((adCount & 4) == 4) {
            adView.loadAd(257597);
        } else {
            DebugLogger.debug(TAG, "User center bottom ad close");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(userInfoReceiver);
        if (adView != null) {
            adView.destroy();
        }
    }

    /**
     * Fetches an image over HTTP on the calling thread and decodes it. Returns null for a
     * malformed URL, for any IOException, or for a body BitmapFactory cannot decode. Network I/O
     * is not allowed on the main thread, so loadAvatar calls this from its background task.
     */
    public Bitmap downloadBitmap(String imageUrl){
        URL url = null;
        try {
            url = new URL(imageUrl);
        } catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        if (url == null) {
            return null;
        }
        Bitmap img = null;
        try {
            //Open a connection to that URL.
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoInput(true);
            con.connect();
            //Using input stream read the response
            InputStream input = con.getInputStream();
            img = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return img;
    }

    /**
     * Downloads the session's photo URL in an AsyncTask and hands the bitmap to the Handler
     * created here. Every caller of refreshUserInfo runs on the main thread, so the Handler binds
     * to the main looper and setImageBitmap runs there. A failed download posts null, which clears
     * the icon.
     */
    public void loadAvatar() {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bitmap bitmap = (Bitmap) msg.obj;
                userIcon.setImageBitmap(bitmap);
            }
        };

        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return loadInBackground(params);
            }

            protected String loadInBackground(Void... params) {
                // The URL is read again on the background thread, so it reflects the session at
                // download time rather than when loadAvatar was called.
                String link = UserSession.getInstance(getActivity()).photo;
                Bitmap icon = downloadBitmap(link);
                Message msg = new Message();
                msg.what = 0;
                msg.obj = icon;
                handler.sendMessage(msg);
                // The task's result is unused; the bitmap is delivered only through the message
                // above.
                return null;
            }
        }.execute();
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and may update views
     * directly.
     */
    private class UserInfoReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUserInfo();
        }
    }

    /**
     * Sent through the application context, so any screen can call it without a fragment instance.
     * Each registered UserCenterFragment refreshes in response.
     */
    public static void sendUserInfoUpdate() {
        Intent intent = new Intent();
        intent.setAction("UserInfoUpdate");
        MyApplication.getInstance().sendBroadcast(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume lets changes made in the login, user info or coin screens
        // opened from onClick show up on return.
        refreshUserInfo();
    }

    public void refreshUserInfo(){
        if (!created) {
            return;
        }

        if(coinCountText != null){
            updateCoinCount();
        }
        if(shareText != null){
            shareText.setText(R.string.share_get_coin);
        }
        // When logged in, shows the stored name if there is one, updates the coin line, and starts
        // an avatar download if the photo URL is non-empty and not the literal "null". When logged
        // out, shows a tap-to-log-in prompt and resets the avatar to the default drawable.
        if (UserSession.getInstance(getActivity()).isLoggedIn()) {
            // The literal string "null" counts as no name. Without a name the previously shown
            // text stays.
            if(StringUtils.isNotEmpty(UserSession.getInstance(getActivity()).name) && !UserSession.getInstance(getActivity()).name.equals("null")) {
                userNameText.setText(UserSession.getInstance(getActivity()).name);
            }

            updateCoinCount();
            String avatarUrl = UserSession.getInstance(getActivity()).photo;
            if (avatarUrl != null && !avatarUrl.isEmpty() && !avatarUrl.equals("null")) {
                loadAvatar();
            }
        } else {
            userNameText.setText("点击登录，领取金币");
            updateCoinCount();
            userIcon.setImageResource(R.drawable.avatar_default);
        }
    }

    /**
     * Prefixes the user ID only when it is non-empty. ID "42" with balance 10 gives "用户ID：42
     * 金币数：10", while a null or empty ID gives "金币数：10". The balance comes from CoinPurchaseHelper,
     * not from the session.
     */
    private void updateCoinCount() {
        if(UserSession.getInstance(getActivity()).userId != null && UserSession.getInstance(getActivity()).userId.length() > 0){
            coinCountText.setText(String.format("用户ID：%s   金币数：%d", UserSession.getInstance(getActivity()).userId, CoinPurchaseHelper.getInstance(getActivity()).getCoinBalance()));
        }else{
            coinCountText.setText(String.format("金币数：%d", CoinPurchaseHelper.getInstance(getActivity()).getCoinBalance()));
        }

    }


    /**
     * The recommend, enter-code and buy-coin rows open their screens only when logged in;
     * otherwise a ConfirmDialog offers login. Its confirm button goes to PreLoginActivity when
     * WeChat is installed and to LoginActivity otherwise; cancel does nothing. The avatar skips
     * the dialog and starts login directly. The remaining rows open regardless of login.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.recommend_get_coin:
            {

                if (UserSession.getInstance(getActivity()).isLoggedIn()){
                    intent = new Intent(getActivity(), MyRecommendActivity.class);
                    startActivity(intent);
                }else{
                    final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(),"" , "请登陆后推荐别人使用", "登陆", "取消");
                    confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            if (PreLoginActivity.isWeChatInstalled(getActivity())) {
                                PreLoginActivity.launch(getActivity());
                            } else {
                                LoginActivity.start(getActivity());
                            }
                        }

                        @Override
                        public void onCancel() {
                            //需要登陆才能进入
                        }
                    });
                    confirmDialog.show();

                }
                break;
            }
            case R.id.inputrecommend:
            {

                if (UserSession.getInstance(getActivity()).isLoggedIn()){
                    intent = new Intent(getActivity(), InputRecommendActivity.class);
                    startActivity(intent);
                }else{
                    final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(),"" , "请登陆后输入推荐码", "登陆", "取消");
                    confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            if (PreLoginActivity.isWeChatInstalled(getActivity())) {
                                PreLoginActivity.launch(getActivity());
                            } else {
                                LoginActivity.start(getActivity());
                            }
                        }

                        @Override
                        public void onCancel() {
                            //需要登陆才能进入
                        }
                    });
                    confirmDialog.show();

                }
                break;
            }
            case R.id.buy_coin: {

                if (UserSession.getInstance(getActivity()).isLoggedIn()){
                    intent = new Intent(getActivity(), CoinMarketActivity.class);
                    startActivity(intent);
                }else{
                    final ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(),"" ,"请登陆后购买金币", "登陆", "取消");
                    confirmDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                        @Override
                        public void onConfirm() {
                            if (PreLoginActivity.isWeChatInstalled(getActivity())) {
                                PreLoginActivity.launch(getActivity());
                            } else {
                                LoginActivity.start(getActivity());
                            }
                        }

                        @Override
                        public void onCancel() {
                            //需要登陆才能进入
                        }
                    });
                    confirmDialog.show();

                }
                break;
            }
            case R.id.earn_coin:
                // Both web pages take their URL from ConfigManager, so they follow the config
                // rather than anything fixed here.
                HelpActivity.startWithTitle(getActivity(), getString(R.string.earn_coin),
                        ConfigManager.getInstance(getActivity()).getEarnCoinUrl());
                break;

            case R.id.help:
                HelpActivity.startWithUrl(getActivity() , ConfigManager.getInstance(getActivity()).getHelpUrl());

                break;
            case R.id.about:
                intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.settings:
                intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.usericon:
                if (UserSession.getInstance(getActivity()).isLoggedIn()) {
                    intent = new Intent(getActivity(), UserInfoActivity.class);
                    startActivity(intent);
                } else {
                    if (PreLoginActivity.isWeChatInstalled(getActivity())) {
                        PreLoginActivity.launch(getActivity());
                    } else {
                        LoginActivity.start(getActivity());
                    }
                }
                break;

        }
    }
}
