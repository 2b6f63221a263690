/*
 * Returns the display density factor from the context's resources.
 */
package com.my.lrcview;

import android.content.Context;

public class ScreenUtils {

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
