/*
 * Gathers device and app identity into a lazily created shared instance whose public fields stay
 * null until collect() runs. collect() reads everything through the MyApplication singleton, so
 * the application must already exist, as it does when collect() is called from
 * MyApplication.onCreate.
 */
package com.my.ttsyyhc;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.my.util.DisplayUtils;

public class DeviceInfo {
	
	private static DeviceInfo instance;
	
	public String uniqueId;
	public String platform;
	public String language;
	public String appVersion;
	public String deviceInfo;
	public String channel;
	
	public static DeviceInfo getInstance() {
		if (null == instance) {
			instance = new DeviceInfo();
		}
		return instance;
	}

	public void collect() {

		TelephonyManager tm = (TelephonyManager)MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// Stays empty when getDeviceId throws, so uniqueId is then the Android id alone; if the
		// call returns null, uniqueId becomes the Android id followed by "null".
		String deviceId = "";
		try {
		    deviceId = tm.getDeviceId();
		} catch(Exception e) {}
		String androidId = Secure.getString(MyApplication.getInstance().getContentResolver(), Secure.ANDROID_ID);
		
		this.uniqueId = androidId + deviceId;
		this.platform = "android";
		this.language = "zh_hans";
		this.appVersion = getAppVersionName();
		// Fields are joined by '|' and end with the screen size as width*height, e.g.
		// brand|product|model|release|1080*1920.
		this.deviceInfo = Build.BRAND + "|" + Build.PRODUCT + "|" + Build.MODEL + "|" + Build.VERSION.RELEASE + "|" + DisplayUtils.getScreenWidth(MyApplication.getInstance()) + "*" + DisplayUtils.getScreenHeight(MyApplication.getInstance());
		Log.e("test","启动5");
		try {
			ApplicationInfo appInfo = MyApplication.getInstance().getPackageManager()
					.getApplicationInfo(MyApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when the package lookup fails.
	 */
	private String getAppVersionName() {
		String pkName = MyApplication.getInstance().getPackageName();
		String versionName = null;
		try {
			versionName = MyApplication.getInstance().getPackageManager().getPackageInfo(pkName, 0).versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
}
