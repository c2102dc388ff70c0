package com.lsy.baselib.crypto.algorithm;

import com.lsy.baselib.crypto.exception.DigestException;

import org.bouncycastle.crypto.digests.SM3Digest;

/**
 * Stand-in for com.lsy.baselib.crypto.algorithm.Digest: the SM3 digest, computed by BouncyCastle.
 */
public class Digest {

	/**
	 * @return the 32-byte SM3 digest of data
	 */
	public static byte[] sm3(byte[] data) throws DigestException {
		try {
			SM3Digest digest = new SM3Digest();
			digest.update(data, 0, data.length);
			byte[] hash = new byte[digest.getDigestSize()];
			digest.doFinal(hash, 0);
			return hash;
		} catch (RuntimeException e) {
			throw new DigestException("SM3 digest failed", e);
		}
	}
}
