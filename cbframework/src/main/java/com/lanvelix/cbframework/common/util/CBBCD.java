package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;

/**
 * BCD码处理类
 */
public class CBBCD {
	/**
	 * BCD编码
	 */
	public static String encode(byte[] src) throws CBInvalidParameterException {
		// Null input throws CBInvalidParameterException with its own code before anything else
		// runs.
		if (src == null) {
			throw new CBInvalidParameterException("MPCM003");
		}

		// Each byte holds two decimal digits, high half first: {0x12,0x34} gives "1234"
		StringBuilder sb = new StringBuilder(src.length * 2);
		for (int i = 0; i < src.length; i++) {
			int high = (src[i] >> 4) & 0x0f;
			int low = src[i] & 0x0f;
			sb.append((char) ('0' + high)).append((char) ('0' + low));
		}
		return sb.toString();
	}

	/**
	 * BCD解码
	 */
	public static byte[] decode(String src) throws CBInvalidParameterException {
		if (src == null) {
			throw new CBInvalidParameterException("MPCM004");
		}

		// Odd-length input is padded on the left, so "123" decodes as "0123" into two bytes
		if (src.length() % 2 != 0) {
			src = "0" + src;
		}
		byte[] result = new byte[src.length() / 2];
		for (int i = 0; i < result.length; i++) {
			int high = src.charAt(i * 2) - '0';
			int low = src.charAt(i * 2 + 1) - '0';
			result[i] = (byte) ((high << 4) | low);
		}
		return result;
	}
}
