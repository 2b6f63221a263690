/*
 * Runs a periodic background apply call that passes the device id, the SIM subscriber id and the
 * app id to the native AccountApply routine. applyIfDue first checks a config switch, then
 * compares a minimum interval in minutes against the last stored apply time. The work runs on a
 * new thread so the caller is not blocked. The timestamp is saved before the native call, so a
 * failed or throwing call still counts toward the interval.
 */
package com.my.ttsyyhc.bl.apply;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ap.jni.AccountApply;
import com.my.util.log.DebugLogger;
import com.my.ttsyyhc.DeviceInfo;
import com.my.ttsyyhc.bl.bizinterface.AppIdentity;
import com.my.ttsyyhc.bl.config.ConfigManager;
import com.my.ttsyyhc.bl.prefs.AppSettings;

public class ApplyManager {

    public static void applyIfDue(final Context context) {

        if (!ConfigManager.getInstance(context).isNo3ApplyOpen())
            return;

        final long now = System.currentTimeMillis();
        // The span is in minutes and converted to milliseconds; e.g. a span of 30 gives 30*60*1000
        // = 1,800,000 ms, so the apply runs only when more than that has passed since the stored
        // time.
        if (now - AppSettings.getInstance(context).getLastApplyTime() > (ConfigManager
                .getInstance(context).getNo3ApplyTimeSpan() * 60 * 1000)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String deviceId = DeviceInfo.getInstance().uniqueId;
                        String imsi = ((TelephonyManager) context
                                .getSystemService(Context.TELEPHONY_SERVICE))
                                .getSubscriberId();
                        String appId = AppIdentity.getAppId(context);

                        DebugLogger.debug("ApplyManage", "enter");

                        // Storing the time before the call means a later applyIfDue within the
                        // span is skipped even if this attempt fails or throws.
                        AppSettings.getInstance(context).setLastApplyTime(now);
                        int ret = AccountApply.a(context, deviceId,
                                imsi, appId);
                        // A result of 0 is logged as success and any other value as failure;
                        // nothing is reported back to the caller.
                        if (ret == 0) {
                            DebugLogger.debug("ApplyManage", "success");
                        } else {
                            DebugLogger.debug("ApplyManage", "fail");
                        }
                    } catch (Exception e) {
                        DebugLogger.debug("ApplyManage", "exception");
                    }
                }
            }).start();
        }
    }
}
