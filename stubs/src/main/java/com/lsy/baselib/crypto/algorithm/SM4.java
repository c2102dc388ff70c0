package com.lsy.baselib.crypto.algorithm;

import com.lsy.baselib.crypto.exception.SM4Exception;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

/**
 * Stand-in for com.lsy.baselib.crypto.algorithm.SM4: SM4 with PKCS#7 padding, computed by
 * BouncyCastle. The mode is "ECB" (iv unused) or "CBC" (16-byte iv); the key has 16 bytes.
 */
public class SM4 {

	public static byte[] encrypt(byte[] data, byte[] key, String mode, byte[] iv) throws SM4Exception {
		return crypt(true, data, key, mode, iv);
	}

	public static byte[] decrypt(byte[] cipher, byte[] key, String mode, byte[] iv) throws SM4Exception {
		return crypt(false, cipher, key, mode, iv);
	}

	private static byte[] crypt(boolean encrypt, byte[] data, byte[] key, String mode, byte[] iv)
			throws SM4Exception {
		try {
			BlockCipher engine = new SM4Engine();
			CipherParameters params = new KeyParameter(key);
			if ("CBC".equalsIgnoreCase(mode)) {
				engine = CBCBlockCipher.newInstance(engine);
				params = new ParametersWithIV(params, iv);
			} else if (!"ECB".equalsIgnoreCase(mode)) {
				throw new IllegalArgumentException("unknown SM4 mode: " + mode);
			}
			PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(engine, new PKCS7Padding());
			cipher.init(encrypt, params);
			byte[] out = new byte[cipher.getOutputSize(data.length)];
			int length = cipher.processBytes(data, 0, data.length, out, 0);
			length += cipher.doFinal(out, length);
			return Arrays.copyOf(out, length);
		} catch (Exception e) {
			throw new SM4Exception("SM4 " + (encrypt ? "encrypt" : "decrypt") + " failed", e);
		}
	}
}
