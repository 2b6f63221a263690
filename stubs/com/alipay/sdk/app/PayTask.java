// Stand-in for the Alipay payment SDK: never pays, every payment answers "6001" (user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showLoading) {
        // Returns at once and shows no payment screen, unlike the real SDK.
        return "resultStatus={6001};memo={用户中途取消};result={}";
    }
}
