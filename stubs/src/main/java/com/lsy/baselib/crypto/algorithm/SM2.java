package com.lsy.baselib.crypto.algorithm;

import com.lsy.baselib.crypto.exception.SM2Exception;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.jce.interfaces.ECPrivateKey;
import org.bouncycastle.jce.interfaces.ECPublicKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

/**
 * Stand-in for com.lsy.baselib.crypto.algorithm.SM2: SM2 on the curve sm2p256v1, computed by
 * BouncyCastle. Keys are hex text: the public key is the uncompressed point (04 || x || y, 130
 * characters), the private key the 32-byte scalar d (64 characters). The certificate file and the
 * private key file hold exactly the text that getPublicKey and getPrivateKey give; they are read
 * when a key is needed, so a missing or bad file raises SM2Exception there. Ciphertext is
 * C1 || C3 || C2; a signature is the DER sequence of r and s, with the default user id.
 */
public class SM2 {

	private static final ECDomainParameters DOMAIN = new ECDomainParameters(
			GMNamedCurves.getByName("sm2p256v1"));

	private String certificatePath;
	private String privateKeyPath;

	public static KeyPair generateKeyPair() throws SM2Exception {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
			generator.initialize(new ECGenParameterSpec("sm2p256v1"));
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new SM2Exception("SM2 key pair generation failed", e);
		}
	}

	public static String getPublicKey(KeyPair keyPair) {
		return Hex.toHexString(((ECPublicKey) keyPair.getPublic()).getQ().getEncoded(false));
	}

	public static String getPrivateKey(KeyPair keyPair) {
		return Hex.toHexString(BigIntegers.asUnsignedByteArray(32,
				((ECPrivateKey) keyPair.getPrivate()).getD()));
	}

	/**
	 * @param certificatePath file holding the public key text, used by encrypt and verify
	 */
	public void setCertificate(String certificatePath) {
		this.certificatePath = certificatePath;
	}

	/**
	 * @param privateKeyPath file holding the private key text, used by decrypt and sign
	 * @param privateKeyPass not used: the file holds the key as plain text
	 */
	public void setPrivateKey(String privateKeyPath, String privateKeyPass) {
		this.privateKeyPath = privateKeyPath;
	}

	public byte[] encrypt(byte[] data) throws SM2Exception {
		try {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(true, new ParametersWithRandom(publicKey(), new SecureRandom()));
			return engine.processBlock(data, 0, data.length);
		} catch (Exception e) {
			throw new SM2Exception("SM2 encrypt failed", e);
		}
	}

	public byte[] decrypt(byte[] cipher) throws SM2Exception {
		try {
			SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
			engine.init(false, privateKey());
			return engine.processBlock(cipher, 0, cipher.length);
		} catch (Exception e) {
			throw new SM2Exception("SM2 decrypt failed", e);
		}
	}

	public byte[] sign(byte[] data) throws SM2Exception {
		try {
			SM2Signer signer = new SM2Signer();
			signer.init(true, new ParametersWithRandom(privateKey(), new SecureRandom()));
			signer.update(data, 0, data.length);
			return signer.generateSignature();
		} catch (Exception e) {
			throw new SM2Exception("SM2 sign failed", e);
		}
	}

	/**
	 * Checks the signature against the public key of the certificate set by setCertificate.
	 *
	 * @return false when the signature does not match
	 */
	public boolean verify(byte[] data, byte[] sign) throws SM2Exception {
		try {
			SM2Signer signer = new SM2Signer();
			signer.init(false, publicKey());
			signer.update(data, 0, data.length);
			return signer.verifySignature(sign);
		} catch (Exception e) {
			throw new SM2Exception("SM2 verify failed", e);
		}
	}

	private ECPublicKeyParameters publicKey() throws Exception {
		return new ECPublicKeyParameters(DOMAIN.getCurve().decodePoint(readKey(certificatePath)), DOMAIN);
	}

	private ECPrivateKeyParameters privateKey() throws Exception {
		return new ECPrivateKeyParameters(new BigInteger(1, readKey(privateKeyPath)), DOMAIN);
	}

	private static byte[] readKey(String path) throws Exception {
		InputStream in = new FileInputStream(path);
		try {
			return Hex.decode(new String(Streams.readAll(in), "US-ASCII").trim());
		} finally {
			in.close();
		}
	}
}
