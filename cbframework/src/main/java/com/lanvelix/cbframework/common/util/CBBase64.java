/*
 * Wraps Bouncy Castle's Base64 and UrlBase64 codecs. The URL-safe alphabet is used when urlSafe is
 * true. Null input is rejected with CBInvalidParameterException before the library is called, and
 * the one-argument overloads pass false.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.UrlBase64;

/**
 * Base64处理类
 */
public class CBBase64 {
	/**
	 * 标准BASE64编码
	 */
	public static byte[] encode(byte[] src) throws CBInvalidParameterException {
		return CBBase64.encode(src, false);
	}

	/**
	 * BASE64编码 </br>
	 * 参数:标准/URL
	 */
	public static byte[] encode(byte[] src, boolean urlSafe) throws CBInvalidParameterException {
		if (src == null) {
			throw new CBInvalidParameterException("MPCM001");
		}

		// Data encoded with one alphabet must be decoded with the same urlSafe flag.
		if (urlSafe) {
			return UrlBase64.encode(src);
		}

		return Base64.encode(src);
	}

	/**
	 * 标准BASE64解码
	 */
	public static byte[] decode(byte[] src) throws CBInvalidParameterException {
		return decode(src, false);
	}

	/**
	 * BASE64解码 </br>
	 * 参数:标准/URL
	 */
	public static byte[] decode(byte[] src, boolean urlSafe) throws CBInvalidParameterException {
		if (src == null) {
			throw new CBInvalidParameterException("MPCM002");
		}

		if (urlSafe) {
			return UrlBase64.decode(src);
		}

		return Base64.decode(src);
	}
}
