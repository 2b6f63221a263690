/*
 * Keeps the signed-in user's paid state (coins, purchased voice flags, ad removal and unlocked
 * music ids) in step with the server. update sends the locally held values through
 * UpdateCoinsInfoRequest. On success it writes the returned values into UserSession, CoinManager
 * and AppSettings, saves the session and notifies UserCenterFragment. verifyOrUpdate compares two
 * coin balances and either clears the local paid state or starts an update.
 */
package com.my.ttsyyhc.bl.pay;

import android.content.Context;

import com.my.util.log.DebugLogger;
import com.my.ttsyyhc.bl.bizinterface.UpdateCoinsInfoRequest;
import com.my.ttsyyhc.bl.coin.CoinPurchaseHelper;
import com.my.ttsyyhc.bl.account.CoinManager;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.ttsyyhc.bl.prefs.AppSettings;
import com.my.ttsyyhc.ui.main.fragment.UserCenterFragment;

public class PayInfoManager {

	private Context context = null;
	private static PayInfoManager instance = null;
	UpdateCoinsInfoRequest coinsInfoRequest;

	/**
	 * The single instance is created under the class lock, and the Context from the first call is
	 * kept; later Context arguments are ignored.
	 */
	public static synchronized PayInfoManager getInstance(Context context) {
		if (instance == null) {
			instance = new PayInfoManager(context);
		}
		return instance;
	}

	private PayInfoManager(Context context) {
		this.context = context;
		coinsInfoRequest = new UpdateCoinsInfoRequest(this.context);
	}

	public void update() {
		DebugLogger.debug("PayInfoManage", "update");
		// A logged-out user gets no request, so nothing changes locally.
		if (UserSession.getInstance(context).isLoggedIn()) {
			DebugLogger.debug("PayInfoManage", "update1");
			// The arguments after the callback carry local state in this order: unlocked music ids
			// joined with commas, the update index, the session balance, the CoinManager balance,
			// the voice flags, and the ad flag as 1 or 0.
			coinsInfoRequest.updateCoinsInfo(new UpdateCoinsInfoRequest.UpdateCoinsInfoCallback() {

				@Override
				public void onSuccess(String delAds, String coins,
						String musicIds, String voiceFlags, String coinsUpdateIndex) {

					DebugLogger.debug("PayInfoManage", "onSuccess");
					UserSession.getInstance(context).coinsUpdateIndex = coinsUpdateIndex;
					// A non-numeric coins or voiceFlags string makes parseInt throw
					// NumberFormatException before save runs, but fields assigned before the throw
					// stay changed in memory.
					UserSession.getInstance(context).coinBalance = Integer.parseInt(coins);
					CoinManager.getInstance(context).setCoins(
							Integer.parseInt(coins));
					CoinManager.getInstance(context).setPurchasedVoiceFlags(
							Integer.parseInt(voiceFlags));
					// Only "1" turns ad removal on; any other value leaves the stored flag as it
					// was.
					if (delAds.equals("1")) {
						AppSettings.getInstance(context).setDelAds(true);
					}
					UserSession.getInstance(context).addUnlockedMusicIds(
							musicIds);
					UserSession.getInstance(context).save();
					UserCenterFragment.sendUserInfoUpdate();
				}

				@Override
				public void onFailure(String error) {
					DebugLogger.debug("PayInfoManage", "onFailed");
				}

			}, android.text.TextUtils.join(",", UserSession.getInstance(context).unlockedMusicIds),
					UserSession.getInstance(context).coinsUpdateIndex,
					String.format("%d", UserSession.getInstance(context).coinBalance),
					String.format("%d", CoinManager.getInstance(context).getCoins()),
					String.format("%d", CoinManager.getInstance(context).getPurchasedVoiceFlags()),
					String.format("%d",
							AppSettings.getInstance(context).isDelAds() ? 1 : 0));
		}
	}

	public void verifyOrUpdate(PayCallback callback) {
		// Equal balances clear the CoinManager coins and voice flags and turn ad removal off
		// before reporting success.
		if (UserSession.getInstance(context).coinBalance == CoinPurchaseHelper
				.getInstance(context).getCoinBalance()) {
			CoinManager.getInstance(context).setCoins(0);
			CoinManager.getInstance(context).setPurchasedVoiceFlags(0);
			AppSettings.getInstance(context).setDelAds(false);
			callback.onSuccess();
		} else {
			// Unequal balances start a server refresh, and onFailed is called next regardless of
			// that refresh's result.
			PayInfoManager.getInstance(context).update();
			callback.onFailed("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5\uff01");
		}
	}

	public interface PayCallback {
		
		void onSuccess();

		void onFailed(String error);
	}

}
