/*
 * Looks up the host application's own PackageInfo through the framework's Application. It exposes
 * versionName and versionCode from that lookup. A failed lookup is logged, and the getters then
 * fall back to null or 0.
 */
package com.lanvelix.cbframework.common.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.log.CBLogger;

/**
 * 宿主应用信息
 */
public class CBAppUtil {

	/**
	 * 宿主应用的versionName，读取失败时返回null
	 */
	public static String getAppVersionName() {
		PackageInfo info = getPackageInfo();
		return info == null ? null : info.versionName;
	}

	/**
	 * 宿主应用的versionCode，读取失败时返回0
	 */
	@SuppressWarnings("deprecation")
	public static int getAppVersionCode() {
		PackageInfo info = getPackageInfo();
		// versionCode is the deprecated int field, which is why the warning is suppressed.
		return info == null ? 0 : info.versionCode;
	}

	private static PackageInfo getPackageInfo() {
		Application application = CBFramework.getApplication();
		try {
			// Flag 0 asks for no optional sections, since only the version fields are read.
			return application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
		} catch (NameNotFoundException e) {
			CBLogger.t(e);
			return null;
		}
	}
}
