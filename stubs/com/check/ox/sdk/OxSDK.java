// Stand-in for the ad SDK's OxSDK: init does nothing.
package com.check.ox.sdk;

import android.app.Application;

public class OxSDK {
    public static void init(Application application) {
    }
}
