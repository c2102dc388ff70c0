/*
 * Converts byte arrays to and from Base64 and hex strings. Each method only delegates to CBBase64
 * or CBHex, so null handling and error codes come from those classes.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;

/**
 * byte[]与Base64、HEX字符串之间的转换
 */
public class CBConverter {

	/**
	 * byte[]转为标准Base64字符串
	 */
	public static String bytesToBase64(byte[] src) throws CBInvalidParameterException {
		// The encoder's output is turned into a String with no charset named.
		return new String(CBBase64.encode(src));
	}

	/**
	 * 标准Base64字符串转为byte[]
	 */
	public static byte[] base64ToBytes(String src) throws CBInvalidParameterException {
		// null reaches CBBase64 and throws its MPCM002.
		return CBBase64.decode(src == null ? null : src.getBytes());
	}

	/**
	 * byte[]转为大写HEX字符串
	 */
	public static String bytesToHex(byte[] src) throws CBInvalidParameterException {
		return CBHex.encode(src);
	}
}
