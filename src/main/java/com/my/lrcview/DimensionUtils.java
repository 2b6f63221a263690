package com.my.lrcview;

import android.content.Context;

/**
 * 尺寸转换相关方法
 * 
 */
public class DimensionUtils {
	/**
	 * 根据手机的屏幕密度从 dp 的单位 转成为 px
	 */
	public static int dpToPx(float dpValue, Context context) {
		// Adding 0.5 before the int cast rounds to the nearest pixel; at density 1.5, 3dp gives
		// 4.5 + 0.5 = 5px.
		return (int) (ScreenUtils.getDensity(context) * dpValue + 0.5f);
	}

}
