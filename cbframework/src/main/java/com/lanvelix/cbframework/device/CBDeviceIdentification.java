/*
 * Reads the Wi-Fi MAC address and the telephony device ID through the application held by
 * CBFramework. Each lookup logs any exception through CBLogger and turns a null or failed result
 * into an empty string, so callers need no null check.
 */
package com.lanvelix.cbframework.device;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.log.CBLogger;

/**
 * 设备标识，取不到时返回空字符串(不返回null)
 */
public class CBDeviceIdentification {

	/**
	 * WIFI网卡MAC地址
	 */
	public static String getLocalMacAddress() {
		String mac = null;
		try {
			WifiManager wifi = (WifiManager) CBFramework.getApplication().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			mac = wifi.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			CBLogger.t(e);
		}
		return mac == null ? "" : mac;
	}

	/**
	 * 设备IMEI
	 */
	@SuppressWarnings("deprecation")
	public static String getIMEI() {
		String imei = null;
		try {
			TelephonyManager telephony = (TelephonyManager) CBFramework.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
			imei = telephony.getDeviceId();
		} catch (Exception e) {
			// 新系统不再向应用提供IMEI(SecurityException)
			CBLogger.t(e);
		}
		return imei == null ? "" : imei;
	}
}
