/*
 * Caches the application's DisplayMetrics in a static field, then answers screen-size and
 * unit-conversion queries from it. initialization must run before any getter, because every getter
 * dereferences the cached field.
 */
package com.lanvelix.cbframework.common.util;

import android.util.DisplayMetrics;

import com.lanvelix.cbframework.CBFramework;

/**
 * 设备信息及尺寸换算
 */
public class CBDeviceUtil {

	/**
	 * Stays null until initialization runs.
	 */
	private static DisplayMetrics displayMetrics;

	/**
	 * 读取屏幕参数，框架初始化时调用
	 */
	public static void initialization() {
		displayMetrics = CBFramework.getApplication().getResources().getDisplayMetrics();
	}

	/**
	 * 设备类型，小写后即服务端数据目录名
	 */
	public static String getDeviceType() {
		return "Android";
	}

	public static int getScreenWidth() {
		return displayMetrics.widthPixels;
	}

	public static int getScreenHeight() {
		return displayMetrics.heightPixels;
	}

	/**
	 * dip转为px
	 */
	public static int dip2px(float dip) {
		// Adding 0.5 before truncation rounds positive values to the nearest pixel: 3dip at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dip * displayMetrics.density + 0.5f);
	}

	/**
	 * sp转为px
	 */
	public static int sp2px(float sp) {
		// scaledDensity also includes the user's font-size setting, so the result can differ from
		// dip2px.
		return (int) (sp * displayMetrics.scaledDensity + 0.5f);
	}
}
