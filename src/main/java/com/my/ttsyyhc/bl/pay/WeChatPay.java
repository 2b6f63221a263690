/*
 * Starts a WeChat SDK payment. requestPay shows a progress dialog and asks WxPayOrderClient for a
 * server-made order. It copies the returned fields into a PayReq and sends that through the IWXAPI
 * created at construction. Order errors go to a Handler that shows them as a long toast. One
 * shared instance is kept, and each requestPay call replaces its stored Context.
 */
package com.my.ttsyyhc.bl.pay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.my.ttsyyhc.bl.bizinterface.WxPayOrderClient;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

public class WeChatPay {
	private static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private static WeChatPay instance = null;
	private IWXAPI api;
	private PayReq req;
	private Context context;
	private double amount;

	public static synchronized WeChatPay getInstance(Context context) {
		if (instance == null) {
			instance = new WeChatPay(context);
		}
		return instance;
	}

	private WeChatPay(Context context) {
		this.context = context;
		api = WXAPIFactory.createWXAPI(this.context, APP_ID);
	}

	/**
	 * The no-argument Handler is bound to the Looper of the thread that constructs the instance,
	 * so the toast runs on that thread, using whatever Context requestPay stored last.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			String show = (String) msg.obj;
			Toast.makeText(context, show, Toast.LENGTH_LONG).show();
		}

	};

	public void requestPay(double amount, Context context) {
		this.context = context;
		this.amount = amount;
		final ProgressDialog dialog;
		dialog = ProgressDialog.show(this.context, null, "\u83b7\u53d6\u8ba2\u5355\u4e2d...");
		WxPayOrderClient orderClient = new WxPayOrderClient(this.context);
		orderClient.requestPayOrder(new WxPayOrderClient.WxPayCallback() {

			@Override
			public void onSuccess(String partnerid, String prepayid,
					String noncestr, String timestamp, String packagestr,
					String sign) {
				req = new PayReq();
				req.appId = APP_ID;
				req.partnerId = partnerid;
				req.prepayId = prepayid;
				req.nonceStr = noncestr;
				req.timeStamp = timestamp;
				req.packageValue = packagestr;
				req.sign = sign;
				req.extData = "app data";
				Log.d("PAY_GET", "PayReq end");
				// The app id is registered before sending, and the dialog is closed only after
				// sendReq returns.
				api.registerApp(APP_ID);
				api.sendReq(req);
				dialog.dismiss();
			}

			@Override
			public void onError(String error) {
				dialog.dismiss();
				Message msg = new Message();
				msg.obj = error;
				handler.sendMessage(msg);
			}

		}, amount);

	}

	/**
	 * The stored Context matters only if PayInfoManager has not been created yet.
	 */
	public void refreshPayInfo() {
		PayInfoManager.getInstance(context).update();
	}

	/**
	 * Looks for the exact package name com.tencent.mm; a null package list or no match gives
	 * false.
	 */
	public static boolean isWeChatInstalled(Context context) {
		boolean isInstalled = false;
		List<PackageInfo> packageInfos = context.getPackageManager()
				.getInstalledPackages(0);
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packageName = packageInfos.get(i).packageName;
				if (packageName.equals("com.tencent.mm")) {
					isInstalled = true;
					break;
				}
			}
		}

		return isInstalled;
	}

}
