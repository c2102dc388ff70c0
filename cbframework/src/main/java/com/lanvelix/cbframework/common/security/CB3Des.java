/*
 * Encrypts and decrypts with Triple DES in ECB mode with PKCS5 padding, and all four public
 * methods share one doFinal helper. The byte-key overloads log any failure and return null. The
 * string overloads join the three parts into the key and wrap failures in CBException, with a
 * separate code for each direction.
 */
package com.lanvelix.cbframework.common.security;

import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.log.CBLogger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES加解密(DESede/ECB/PKCS5Padding)，使用key的前24字节
 */
public class CB3Des {

	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";

	/**
	 * 3DES加密，失败时返回null
	 * @param key 至少24字节
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		try {
			return doFinal(Cipher.ENCRYPT_MODE, data, key);
		} catch (Exception e) {
			CBLogger.t(e);
			return null;
		}
	}

	/**
	 * 3DES解密，失败时返回null
	 * @param key 至少24字节
	 */
	public static byte[] decrypt(byte[] data, byte[] key) {
		try {
			return doFinal(Cipher.DECRYPT_MODE, data, key);
		} catch (Exception e) {
			CBLogger.t(e);
			return null;
		}
	}

	/**
	 * 数据包3DES加密，密钥由服务器随机数、客户端随机数及sessionId各8个字符依次拼成
	 */
	public static byte[] encrypt(byte[] data, String serverRandomPart, String clientRandomPart, String sessionIdPart) throws CBException {
		try {
			// The joined string is encoded with the platform default charset; three 8-character
			// ASCII parts give exactly the 24 key bytes, and a shorter result makes SecretKeySpec
			// throw, which is wrapped here.
			return doFinal(Cipher.ENCRYPT_MODE, data, (serverRandomPart + clientRandomPart + sessionIdPart).getBytes());
		} catch (Exception e) {
			throw new CBException(e, "MPCM020");
		}
	}

	/**
	 * 数据包3DES解密，密钥同encrypt
	 */
	public static byte[] decrypt(byte[] data, String serverRandomPart, String clientRandomPart, String sessionIdPart) throws CBException {
		try {
			return doFinal(Cipher.DECRYPT_MODE, data, (serverRandomPart + clientRandomPart + sessionIdPart).getBytes());
		} catch (Exception e) {
			throw new CBException(e, "MPCM021");
		}
	}

	private static byte[] doFinal(int mode, byte[] data, byte[] key) throws Exception {
		// A new Cipher is created on every call, so no cipher state is shared between calls or
		// threads.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// Only bytes 0 to 23 of the key are used and any extra bytes are ignored; a null key or
		// one shorter than 24 bytes throws IllegalArgumentException.
		cipher.init(mode, new SecretKeySpec(key, 0, 24, "DESede"));
		return cipher.doFinal(data);
	}
}
