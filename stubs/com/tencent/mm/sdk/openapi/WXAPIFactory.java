// Stand-in for the WeChat SDK's WXAPIFactory: an IWXAPI that registers and never pays (no WeChat app to hand the request to).
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            public boolean registerApp(String appId) {
                return true;
            }

            public boolean sendReq(PayReq req) {
                // Always false here; the real API gives true once the request is handed to WeChat.
                return false;
            }
        };
    }
}
