/*
 * Converts dp to pixels with the application instance, so callers need no Context.
 */
package com.my.util;

import com.my.lrcview.DimensionUtils;
import com.my.ttsyyhc.MyApplication;

public class DensityUtils {

    public static int dpToPx(float dp) {
        return DimensionUtils.dpToPx(dp, MyApplication.getInstance());
    }
}
