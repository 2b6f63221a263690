/*
 * Keeps the coin balance and the purchased-voice flag word in the private preferences file
 * "coins", through one shared instance.
 */
package com.my.ttsyyhc.bl.account;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地金币数和已购发音人标志位，保存在 SharedPreferences "coins"
 */
public class CoinManager {
    private static CoinManager instance;
    private SharedPreferences prefs;

    public static synchronized CoinManager getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton never holds on to the caller, such
            // as an Activity.
            instance = new CoinManager(context.getApplicationContext());
        }
        return instance;
    }

    private CoinManager(Context context) {
        prefs = context.getSharedPreferences("coins", Context.MODE_PRIVATE);
    }

    public int getCoins() {
        // An empty store reads as 0 coins.
        return prefs.getInt("coins", 0);
    }

    public void setCoins(int coins) {
        // commit() writes synchronously on the calling thread and overwrites the balance; it does
        // no adding.
        prefs.edit().putInt("coins", coins).commit();
    }

    public int getPurchasedVoiceFlags() {
        // Returns 0 until any flags are saved.
        return prefs.getInt("voiceflags", 0);
    }

    public void setPurchasedVoiceFlags(int flags) {
        prefs.edit().putInt("voiceflags", flags).commit();
    }
}
