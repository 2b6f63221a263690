// Stand-in for the analytics agent's SessionTracker: records nothing.
package com.analytics.agent;

import android.app.Activity;

public class SessionTracker {
    public static void resume(Activity activity) {
    }

    public static void pause(Activity activity) {
    }
}
