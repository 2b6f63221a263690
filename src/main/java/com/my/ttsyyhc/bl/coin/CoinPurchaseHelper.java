/*
 * Charges coins from the local balance kept by CoinManager. spendCoins either deducts the cost
 * and, after a one-second notice, runs the PurchaseCallback and refreshes pay and user info, or,
 * when the balance is short, shows a dialog that leads to the coin market or to login.
 */
package com.my.ttsyyhc.bl.coin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.my.ttsyyhc.R;
import com.my.ttsyyhc.bl.account.CoinManager;
import com.my.ttsyyhc.bl.user.UserSession;
import com.my.ttsyyhc.bl.pay.PayInfoManager;
import com.my.ttsyyhc.controller.ConfirmDialog;
import com.my.ttsyyhc.ui.main.fragment.UserCenterFragment;
import com.my.ttsyyhc.ui.usercenter.CoinMarketActivity;
import com.my.ttsyyhc.ui.usercenter.LoginActivity;
import com.my.ttsyyhc.ui.usercenter.PreLoginActivity;

public class CoinPurchaseHelper {
    private static CoinPurchaseHelper instance;

    /**
     * Keeps one shared instance but swaps in each caller's context, which the dialogs and activity
     * starts then use.
     */
    public synchronized static CoinPurchaseHelper getInstance(Context context) {
        if (instance == null)
            instance = new CoinPurchaseHelper(context);
        else
            instance.context = context;
        return instance;
    }

    private Context context;

    public CoinPurchaseHelper(Context context) {
        this.context = context;
    }

    public int getCoinBalance() {
        return CoinManager.getInstance(context).getCoins();
    }

    public void spendCoins(final int coins, final PurchaseCallback callback) {
        // A balance equal to the cost suffices: 10 coins and a cost of 10 leave 0; with 5 coins
        // the dialog opens and the callback is never called.
        if (CoinManager.getInstance(context).getCoins() < coins) {
            ConfirmDialog d = null;
            if (UserSession.getInstance(context).isLoggedIn()) {
                d = new ConfirmDialog(context, context.getString(R.string.coin_not_enough), "", "去购买", "取消");
            } else {
                d = new ConfirmDialog(context, context.getString(R.string.coin_not_enough), "请登陆后购买金币", "登陆", "取消");
            }
            d.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onConfirm() {
                    // Login state is checked again on confirm since it may change while the dialog
                    // is open; the Activity casts need an Activity context.
                    if (UserSession.getInstance(context).isLoggedIn()) {
                        Intent i = new Intent(context, CoinMarketActivity.class);
                        context.startActivity(i);
                    } else {
                        if (PreLoginActivity.isWeChatInstalled(context))
                            PreLoginActivity.launch((Activity) context);
                        else
                            LoginActivity.start((Activity) context);
                    }
                }

                @Override
                public void onCancel() {
                }
            });
            d.show();
        } else {
            CoinManager.getInstance(context).setCoins(CoinManager.getInstance(context).getCoins() - coins);

            final AlertDialog confirm = new AlertDialog.Builder(context).setTitle(null).setMessage(context.getString(R.string.coin_cosume_success))
                    .setPositiveButton(null, null).show();
            // A Handler made this way binds to the calling thread's Looper, so spendCoins must run
            // on a thread that has one, normally the main thread.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    confirm.dismiss();
                    callback.onPurchaseConfirmed(); // 确金币扣款成功
                    PayInfoManager.getInstance(context).update();
                    UserCenterFragment.sendUserInfoUpdate();
                }

            }, 1000);
        }
    }
}
