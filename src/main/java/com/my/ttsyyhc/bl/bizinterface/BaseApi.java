/*
 * Builds the common "base" JSON block that every business request sends. The block combines the
 * session user id and sid, device identifiers, platform, language, channel, app version, user
 * agent and app id. Subclasses must set context before calling buildBaseJson, because the session
 * lookup reads it.
 */
package com.my.ttsyyhc.bl.bizinterface;

import android.content.Context;

import com.my.ttsyyhc.DeviceInfo;
import com.my.ttsyyhc.MyApplication;
import com.my.ttsyyhc.bl.user.UserSession;

import org.json.JSONObject;

public class BaseApi {
    public Context context;

    public JSONObject buildBaseJson() {
        JSONObject o = new JSONObject();
        try {
            // JSONObject.put replaces an existing key, so the repeated userid and sid writes below
            // leave a single entry each.
            o.put("userid", UserSession.getInstance(context).userId);
            o.put("sid", UserSession.getInstance(context).sid);
            o.put("deviceid", DeviceInfo.getInstance().uniqueId);
            o.put("osid", DeviceInfo.getInstance().platform);
            o.put("userid", UserSession.getInstance(context).userId);
            o.put("sid", UserSession.getInstance(context).sid);
            o.put("lg", DeviceInfo.getInstance().language);
            o.put("df", DeviceInfo.getInstance().channel);
            o.put("version", DeviceInfo.getInstance().appVersion);
            o.put("ua", DeviceInfo.getInstance().deviceInfo);
            o.put("ap", AppIdentity.getAppId(MyApplication
                    .getInstance()));
        } catch (Exception e) {
        }
        // If any put throws, the partly filled object is still returned and the error is dropped.
        return o;
    }
}
