/*
 * Serves client keys from two bundled raw resources: an X.509 certificate supplies the RSA public
 * key, and a hash of the license file feeds encryption-key derivation. The constructor loads both
 * once, and if loading fails it logs the error and leaves both fields null. The public key ignores
 * the id, and the private-key lookups return null.
 */
package com.lanvelix.cbframework.security;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBHash;
import com.lanvelix.cbframework.common.util.CBLicenseUtil;
import com.lanvelix.cbframework.common.util.CBStreamOperator;
import com.lanvelix.cbframework.log.CBLogger;

import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * 缺省的秘钥获取类(客户端)
 */
public enum CBClientKeyStore implements CBKeyStore {
	INSTANCE;

	private RSAPublicKey publicKey;
	private byte[] licenseKey;

	/**
	 * 缺省构造方法
	 */
	CBClientKeyStore() {
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Certificate cert = cf.generateCertificate(CBFramework.getApplication().getResources().openRawResource(R.raw.cbframework_cert));
			publicKey = (RSAPublicKey) cert.getPublicKey();
			// licenseKey holds a hash of the license resource bytes rather than the raw bytes.
			licenseKey = CBHash.getHashByBytes(2, CBStreamOperator.getInputStreamBytes(CBFramework.getApplication().getResources().openRawResource(R.raw.cbframework_license), true));
		} catch (Exception e) {
			CBLogger.t(e);
		}
	}

	@Override
	public RSAPublicKey getPublicKey(String id) {
		return publicKey;
	}

	@Override
	public RSAPrivateKey getPrivateKey(String id) {
		return null;
	}

	@Override
	public byte[] getEncryptKey(String id) {
		// CBLicenseUtil derives the key from the license hash and the id; the no-argument overload
		// passes a null id.
		return CBLicenseUtil.getKey(licenseKey, id);
	}

	@Override
	public RSAPublicKey getPublicKey() {
		return getPublicKey(null);
	}

	@Override
	public RSAPrivateKey getPrivateKey() {
		return getPrivateKey(null);
	}

	@Override
	public byte[] getEncryptKey() {
		return getEncryptKey(null);
	}

	/**
	 * 用输入的id，生成hash key
	 * @param id
	 * @param key
	 * @return
	 */
	public static String makeHashString(String id, byte[] key) {
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			// The id's bytes, in the platform default charset, come before the key, and a null
			// part is skipped; with both null, empty input is hashed.
			if (id != null) {
				bos.write(id.getBytes());
			}
			if (key != null) {
				bos.write(key);
			}
			return CBConverter.bytesToHex(CBHash.getHashByBytes(1, bos.toByteArray()));
		} catch (Exception e) {
			CBLogger.t(e);
			// Any failure yields an empty string instead of throwing, so callers cannot tell it
			// apart from an error.
			return "";
		} finally {
			CBStreamOperator.close(bos);
		}
	}

}
