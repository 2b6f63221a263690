/*
 * Runs one payment per requestPay call. A progress dialog stays up while the order API answers;
 * the callback then builds and signs the order string, hands it to the SDK's PayTask, and closes
 * the dialog with a toast. The only shared state is the lazily created singleton, and the Context
 * passed to getInstance is not kept. A payment counts as paid only when the result string contains
 * the 9000 status, and only then is PayInfoManager asked to update.
 */
package com.my.ttsyyhc.bl.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.my.ttsyyhc.bl.bizinterface.AlipayOrderApi;

import java.net.URLEncoder;

/**
 * Alipay: gets an order from the server (1011), signs it with the key the order carries
 * (RsaSigner) and hands it to the Alipay SDK; "9000" means paid, then coins are synced.
 */
public class AlipayPayHelper {
    private static AlipayPayHelper instance = null;

    public static synchronized AlipayPayHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AlipayPayHelper();
        }
        return instance;
    }

    /**
     * Asks the package manager for the Alipay app's package name; a NameNotFoundException means it
     * is not installed, so the result is false.
     */
    public static boolean isAlipayInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Must be called on the UI thread, because it shows a ProgressDialog directly. The same price
     * goes to the order API and into the order as total_fee.
     */
    public void requestPay(final double price, final Activity activity) {
        final ProgressDialog dialog = ProgressDialog.show(activity, null, "获取订单中...");
        new AlipayOrderApi(activity).requestAlipayOrder(new AlipayOrderApi.AlipayOrderCallback() {
            @Override
            public void onSuccess(String partnerId, String sellerAccount, String outTradeNo, String notifyUrl, String privateKey) {
                // Builds key="value" pairs joined by &, and this exact text is what gets signed.
                // total_fee keeps two decimals, so a price of 6 becomes "6.00".
                String orderInfo = "partner=\"" + partnerId + "\"&seller_id=\"" + sellerAccount + "\"&out_trade_no=\"" + outTradeNo
                        + "\"&subject=\"金币\"&body=\"金币\"&total_fee=\"" + String.format("%.2f", price)
                        + "\"&notify_url=\"" + notifyUrl + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
                String result;
                try {
                    // Computes the RSA signature over orderInfo, then URL-encodes it in UTF-8
                    // before appending it with sign_type RSA.
                    String sign = URLEncoder.encode(RsaSigner.sign(orderInfo, privateKey), "UTF-8");
                    // PayTask.pay blocks until the payment flow ends and returns the result
                    // string; true asks the SDK to show its own loading indicator.
                    result = new PayTask(activity).pay(orderInfo + "&sign=\"" + sign + "\"&sign_type=\"RSA\"", true);
                } catch (Exception e) {
                    // A failure while signing or paying leaves an empty result, and the check
                    // below reads that as not paid.
                    result = "";
                }
                final boolean paid = result.contains("resultStatus={9000}");
                if (paid) {
                    PayInfoManager.getInstance(activity).update();
                }
                show(activity, dialog, paid ? "支付成功" : "支付失败");
            }

            @Override
            public void onError(String error) {
                show(activity, dialog, error);
            }
        }, price);
    }

    /**
     * Posts through runOnUiThread, so callbacks on any thread can use it. It dismisses the dialog
     * before showing the long toast.
     */
    private void show(final Activity activity, final ProgressDialog dialog, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
