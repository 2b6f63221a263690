/*
 * Records a statistics event by writing "event: value" to the debug log under the EventTracker
 * tag.
 */
package com.my.ttsyyhc.bl.config;

import android.content.Context;

import com.my.util.log.DebugLogger;

/**
 * 统计事件（金币消费等），记入日志
 */
public class EventTracker {

    public static void reportEvent(Context context, String event, String value) {
        DebugLogger.info("EventTracker", event + ": " + value);
    }
}
