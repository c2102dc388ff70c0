package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Version code utils.
 * 
 */
public class CBVersionCodeUtil {

	private static SimpleDateFormat format = new SimpleDateFormat(
			"yy.MM.dd.HH.mm.ss", Locale.CHINA);

	/**
	 * Get version code from version string, string format likes 1.2.3.4.5.6
	 * 
	 * @param version
	 *            version string
	 * @return version code
	 */
	public static byte[] getVersionCode(String version) {
		byte[] versionCode = new byte[6];
		try {
			String[] parts = version.split("\\.");
			for (int i = 0; i < versionCode.length && i < parts.length; i++) {
				versionCode[i] = Byte.parseByte(parts[i]);
			}
			return versionCode;
		} catch (Exception e) {
			CBLogger.t(e);
			return new byte[6];
		}
	}

	/**
	 * Get version code from ms, string format likes 12.3.10.10.4.5
	 * 
	 * @param time
	 *            ms
	 * @return version code
	 */
	public static byte[] getVersionCode(long time) {
		return getVersionCode(getVersionString(time));
	}

	/**
	 * Get version string from ms, format: yy.MM.dd.HH.mm.ss
	 * 
	 * @param time
	 *            ms time
	 * @return version string
	 */
	public static synchronized String getVersionString(long time) {
		return format.format(time);
	}

	/**
	 * Get version string from version code
	 * 
	 * @param code
	 *            version code
	 * @return version string, string format likes 1.2.3.4.5.6
	 */
	public static String getVersionString(byte[] code) {
		if (code == null || code.length == 0) {
			return "0";
		}
		StringBuilder sb = new StringBuilder();
		int n = Math.min(code.length, 6);
		for (int i = 0; i < n; i++) {
			sb.append(code[i] & 0xff).append('.');
		}
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

	/**
	 * Compare two version infos
	 * 
	 * @param left
	 *            left version code
	 * @param right
	 *            right version string
	 * @return -1--left version lower than right version; 0--equal; 1--left
	 *         version higher than right version
	 */
	public static int compareVersionCode(byte[] left, String right) {
		return CBArrayUtil.compare(left, getVersionCode(right));
	}

	/**
	 * Compare two version infos
	 * 
	 * @param left
	 *            left version string
	 * @param right
	 *            right version code
	 * @return -1--left version lower than right version; 0--equal; 1--left
	 *         version higher than right version
	 */
	public static int compareVersionCode(String left, byte[] right) {
		return CBArrayUtil.compare(getVersionCode(left), right);
	}

	/**
	 * Compare two version infos
	 * 
	 * @param left
	 *            left version string
	 * @param right
	 *            right version string
	 * @return -1--left version lower than right version; 0--equal; 1--left
	 *         version higher than right version
	 */
	public static int compareVersionCode(String left, String right) {
		return CBArrayUtil.compare(getVersionCode(left), getVersionCode(right));
	}
}
