/*
 * Holds the logged-in user's profile as public fields. The singleton loads them once from the
 * "usersession" preferences when it is created. Callers change the fields in memory and call save
 * to write them all back. logout clears the file and drops the instance, so the next getInstance
 * starts empty. Unlocked music ids are kept as one comma-joined string under the "scoredids" key.
 */
package com.my.ttsyyhc.bl.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * 登录用户的会话和资料，保存在 SharedPreferences "usersession"
 */
public class UserSession {
    private static UserSession instance;
    private SharedPreferences prefs;

    public String userId;
    public String sid;
    public String name;
    public int sex;
    public String qq;
    public String weixin;
    public String telephone;
    public String email;
    public String photo;
    public String authType;
    public String authName;
    public String authPassword;
    /**
     * Persisted under the preference key "paydata".
     */
    public String coinsUpdateIndex;
    public int coinBalance;
    /** 已解锁（用金币购买过）的音乐id */
    public ArrayList<String> unlockedMusicIds = new ArrayList<String>();

    public static synchronized UserSession getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to an Activity.
            instance = new UserSession(context.getApplicationContext());
        }
        return instance;
    }

    private UserSession(Context context) {
        prefs = context.getSharedPreferences("usersession", Context.MODE_PRIVATE);
        userId = prefs.getString("userid", null);
        sid = prefs.getString("sid", null);
        name = prefs.getString("name", null);
        sex = prefs.getInt("sex", 0);
        qq = prefs.getString("qq", null);
        weixin = prefs.getString("weixin", null);
        telephone = prefs.getString("telephone", null);
        email = prefs.getString("email", null);
        photo = prefs.getString("photo", null);
        authType = prefs.getString("authtype", null);
        authName = prefs.getString("authname", null);
        authPassword = prefs.getString("authpassword", null);
        coinsUpdateIndex = prefs.getString("paydata", null);
        coinBalance = prefs.getInt("coinbalance", 0);
        // The default "" adds no ids, because empty pieces are skipped.
        addUnlockedMusicIds(prefs.getString("scoredids", ""));
    }

    public synchronized void save() {
        // Writes every field each time, with commit writing synchronously; the id list is joined
        // with commas, so ["3","7"] becomes "3,7".
        prefs.edit().putString("userid", userId).putString("sid", sid).putString("name", name).putInt("sex", sex)
                .putString("qq", qq).putString("weixin", weixin).putString("telephone", telephone)
                .putString("email", email).putString("photo", photo).putString("authtype", authType)
                .putString("authname", authName).putString("authpassword", authPassword)
                .putString("paydata", coinsUpdateIndex).putInt("coinbalance", coinBalance)
                .putString("scoredids", TextUtils.join(",", unlockedMusicIds)).commit();
    }

    /** 清除保存的会话，下次 getInstance 得到未登录的会话 */
    public void logout() {
        prefs.edit().clear().commit();
        synchronized (UserSession.class) {
            // Callers still holding the old instance keep its fields; only later getInstance calls
            // see the cleared state.
            instance = null;
        }
    }

    public boolean isLoggedIn() {
        // Logged in means userId is neither null nor empty.
        return !TextUtils.isEmpty(userId);
    }

    public void addUnlockedMusic(String musicId) {
        addUnlockedMusicIds(musicId);
        // Unlike addUnlockedMusicIds, this saves at once.
        save();
    }

    /** 服务器返回的已解锁音乐id（逗号分隔）并入本地列表 */
    public synchronized void addUnlockedMusicIds(String musicIds) {
        if (musicIds == null) return;
        // For example, "3,,7,3" adds 3 and 7 once each, skipping the empty piece and the repeat.
        for (String id : musicIds.split(",")) {
            if (id.length() > 0 && !unlockedMusicIds.contains(id)) unlockedMusicIds.add(id);
        }
    }
}
