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

		return null;
	}

	/**
	 * BCD解码
	 */
	public static byte[] decode(String src) throws CBInvalidParameterException {
		if (src == null) {
			throw new CBInvalidParameterException("MPCM004");
		}

		return null;
	}
}
