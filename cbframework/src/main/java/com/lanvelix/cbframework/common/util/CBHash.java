/*
 * Computes MD5 or SHA-1 digests of a string, a byte array or a stream, with the algorithm chosen
 * by the int type. Each entry point rejects null input with the same code before choosing an
 * algorithm. getDigest maps 1 and 2 to algorithm names and rejects any other type. A fresh
 * MessageDigest is made per call, so calls share no digest state.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBIOException;
import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;
import com.lanvelix.cbframework.common.exception.CBInvalidTypeException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要计算工具类<br>
 * type: 1 MD5, 2 SHA-1 (与CBDataPackage.FLAG_HASH_*相同)
 */
public class CBHash {

	public static byte[] getHashByString(int type, String str) throws CBException {
		if (str == null) {
			throw new CBInvalidParameterException("MPCM006");
		}
		// UTF-8 is fixed, so the same text hashes the same way whatever the default charset is.
		return getHashByBytes(type, str.getBytes(Charset.forName("UTF-8")));
	}

	public static byte[] getHashByBytes(int type, byte[] data) throws CBException {
		if (data == null) {
			throw new CBInvalidParameterException("MPCM006");
		}
		// The null check runs first, so null data with a bad type reports the null error.
		return getDigest(type).digest(data);
	}

	/**
	 * 读取流至结尾并计算摘要，不关闭流
	 */
	public static byte[] getHashByInputStream(int type, InputStream in) throws CBException {
		if (in == null) {
			throw new CBInvalidParameterException("MPCM006");
		}
		// The digest is obtained before reading, so an invalid type throws without consuming the
		// stream.
		MessageDigest digest = getDigest(type);
		try {
			byte[] buf = new byte[4096];
			int count;
			while ((count = in.read(buf)) != -1) {
				digest.update(buf, 0, count);
			}
		} catch (IOException e) {
			throw new CBIOException(e, "MPCM008");
		}
		// An empty stream yields the digest of zero bytes.
		return digest.digest();
	}

	private static MessageDigest getDigest(int type) throws CBException {
		String algorithm;
		switch (type) {
			case 1:
				algorithm = "MD5";
				break;
			case 2:
				algorithm = "SHA-1";
				break;
			default:
				// Any type other than 1 or 2 lands here, with the same code used for a missing
				// algorithm.
				throw new CBInvalidTypeException("MPCM007");
		}
		try {
			return MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			throw new CBException(e, "MPCM007");
		}
	}
}
