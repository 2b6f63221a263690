/*
 * Holds the server's gray-control settings in the private preferences file "graycontrol". Building
 * the single instance starts a GrayControlRequest. A successful reply writes each key/value pair
 * into the preferences. The getters read the stored strings, and each falls back to its own
 * default when a key has never been saved. Values saved by an earlier run stay in use until a
 * reply replaces them, so a getter can return an older value before this run's fetch arrives.
 */
package com.my.ttsyyhc.bl.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.my.ttsyyhc.bl.bizinterface.GrayControlRequest;
import com.my.util.IntMath;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务器灰度控制参数（GrayControl），启动时获取并保存；没有取到的值用默认值，默认值保持各项检查有效
 */
public class ConfigManager {
    private static ConfigManager instance;
    private SharedPreferences prefs;

    /**
     * The fetch in the constructor runs only once per process, on the first call.
     */
    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager(context.getApplicationContext());
        }
        return instance;
    }

    private ConfigManager(Context context) {
        prefs = context.getSharedPreferences("graycontrol", Context.MODE_PRIVATE);
        // The reply is handled in the callback; this constructor does not wait for it.
        new GrayControlRequest(context).fetchGrayControl(new GrayControlRequest.GrayControlCallback() {
            @Override
            public void onSuccess(HashMap<String, String> grayControls) {
                SharedPreferences.Editor editor = prefs.edit();
                // Keys in the reply overwrite stored ones. Keys missing from the reply keep their
                // earlier values.
                for (Map.Entry<String, String> e : grayControls.entrySet()) {
                    editor.putString(e.getKey(), e.getValue());
                }
                editor.commit();
            }

            @Override
            public void onFailure(String reason) {
            }
        });
    }

    private String get(String key, String def) {
        return prefs.getString(key, def);
    }

    private int getInt(String key, int def) {
        // Everything is stored as a string, so integer settings are parsed on read, with def
        // passed on to IntMath.parseInt.
        return IntMath.parseInt(prefs.getString(key, null), def);
    }

    /** 0：试听和购买模式；1：发音人全部解锁 */
    public int getFixedValue() {
        return getInt("fixedvalue", 0);
    }

    /** 广告位开关：1 作品页，2 播放页，4 用户中心 */
    public int getStoreVerifyAdCount() {
        // Bits combine. Example: 5 turns on the works page and the user centre but not the play
        // page.
        return getInt("storeverifyadcount", 0);
    }

    /**
     * Kept as a string, with "0" when the server never sent one.
     */
    public String getNewVersionCode() {
        return get("newversioncode", "0");
    }

    public String getNewVersionDesc() {
        return get("newversiondesc", "");
    }

    public String getNewVersionUrl() {
        return get("newversionurl", "");
    }

    public int getDemoMusicVersion() {
        return getInt("demomusicversion", 0);
    }

    public String getDemoListUrl() {
        return get("demolisturl", "");
    }

    public int getOnlineMusicCount() {
        return getInt("onlinemusiccount", 0);
    }

    /** 文字少于此长度不送内容检测 */
    public int getTextCheckSize() {
        return getInt("textchecksize", 0);
    }

    /** 拦截的检测标签，用 | 分隔 */
    public String getTextCheckWords() {
        // Used when the server sends no list: nine labels separated by '|'.
        return get("textcheckwords", "spam|ad|politics|terrorism|abuse|porn|flood|contraband|meaningless");
    }

    public String getBaiduVoiceAppId() {
        return get("baiduvoiceappid", "");
    }

    public String getBaiduVoiceKey() {
        return get("baiduvoicekey", "");
    }

    public String getBaiduVoiceSecretKey() {
        return get("baiduvoicesecretkey", "");
    }

    public String getYzsAppKey() {
        return get("yzsappkey", "");
    }

    public String getYzsAppSecret() {
        return get("yzsappsecret", "");
    }

    public String getAboutContact1() {
        return get("aboutcontact1", "");
    }

    public String getAboutContact2() {
        return get("aboutcontact2", "");
    }

    public String getGiftCardUrl() {
        return get("giftcardurl", "");
    }

    public String getPrefixShareUrl() {
        return get("prefixshareurl", "");
    }

    public String getEarnCoinUrl() {
        return get("earncoinurl", "");
    }

    public String getHelpUrl() {
        return get("helpurl", "");
    }

    public boolean isWxpayOpenWhenAlipayInstalled() {
        // Only the exact string "1" turns this on. The default is off.
        return "1".equals(get("wxpayopenwhenalipayinstalled", "0"));
    }

    public boolean isNo3ApplyOpen() {
        // On by default: only a saved value other than "1" turns it off.
        return "1".equals(get("no3applyopen", "1"));
    }

    /** 分钟 */
    public int getNo3ApplyTimeSpan() {
        // The default of 1440 minutes is one day.
        return getInt("no3applytimespan", 1440);
    }
}
