/*
 * Applies RSA with PKCS#1 padding in chunks, so input longer than one RSA block can be handled.
 * Encryption splits the plaintext into pieces of modulus bytes minus 11, while decryption splits
 * on whole modulus-sized blocks. Each piece goes through doFinal and the outputs are concatenated.
 */
package com.lanvelix.cbframework.common.security;

import com.lanvelix.cbframework.common.exception.CBException;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.interfaces.RSAKey;

import javax.crypto.Cipher;

/**
 * RSA加解密(RSA/ECB/PKCS1Padding)，公钥、私钥均可使用<br>
 * 数据按块处理：加密每块最多(模长-11)字节，解密每块为模长
 */
public class CBRSA {

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	public static byte[] encrypt(RSAKey key, byte[] data) throws CBException {
		try {
			// With a 1024-bit key the block is 128 bytes, so 300 bytes of plaintext are cut into
			// 117, 117 and 66 and produce 384 bytes of ciphertext.
			return doFinal(Cipher.ENCRYPT_MODE, key, data, blockSize(key) - 11);
		} catch (Exception e) {
			throw new CBException(e, "MPCM030");
		}
	}

	public static byte[] decrypt(RSAKey key, byte[] data) throws CBException {
		try {
			return doFinal(Cipher.DECRYPT_MODE, key, data, blockSize(key));
		} catch (Exception e) {
			throw new CBException(e, "MPCM031");
		}
	}

	private static int blockSize(RSAKey key) {
		// Rounds the bit length up to whole bytes, for example 1024 bits to 128 and 1023 bits also
		// to 128.
		return (key.getModulus().bitLength() + 7) / 8;
	}

	private static byte[] doFinal(int mode, RSAKey key, byte[] data, int blockLen) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The RSAKey must also be a java.security.Key; otherwise the ClassCastException is caught
		// and wrapped by the caller.
		cipher.init(mode, (Key) key);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Empty data skips the loop and returns an empty array.
		for (int offset = 0; offset < data.length; offset += blockLen) {
			out.write(cipher.doFinal(data, offset, Math.min(blockLen, data.length - offset)));
		}
		return out.toByteArray();
	}
}
