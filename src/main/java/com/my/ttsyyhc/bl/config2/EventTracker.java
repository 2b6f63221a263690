package com.my.ttsyyhc.bl.config2;

import android.content.Context;

import com.my.util.log.Log2;

/**
 * 统计事件（金币消费等），记入日志
 */
public class EventTracker {

    public static void reportEvent(Context context, String event, String value) {
        Log2.info("EventTracker", event + ": " + value);
    }
}
