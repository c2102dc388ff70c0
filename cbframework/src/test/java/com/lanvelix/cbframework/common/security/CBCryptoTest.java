/*
 * Round-trip and edge-case checks for the crypto helpers: SM2 encryption and signatures, SM3
 * digests, SM4 in ECB and CBC, triple DES, RSA in blocks, generic hashes and keys derived from a
 * licence. SM2 key material goes through temporary files because those helpers load it from paths,
 * while the others take keys directly. Each failure is asserted through the message code of the
 * CBException the helper throws.
 */
package com.lanvelix.cbframework.common.security;

import static org.junit.Assert.*;

import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBInvalidTypeException;
import com.lanvelix.cbframework.common.util.CBHash;
import com.lanvelix.cbframework.common.util.CBHex;
import com.lanvelix.cbframework.common.util.CBLicenseUtil;
import com.lanvelix.cbframework.common.util.CBSM3;
import com.lanvelix.cbframework.security.CBClientKeyStore;
import com.lsy.baselib.crypto.algorithm.SM2;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAKey;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CBCryptoTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes text as ASCII to a fresh temporary file and returns its path, for helpers that read
	 * key material from disk.
	 */
	private String file(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes("US-ASCII"));
		return f.getPath();
	}

	@Test
	public void sm2() throws Exception {
		KeyPair kp = SM2.generateKeyPair();
		CBSM2.setCertificate(file(SM2.getPublicKey(kp)));
		// The private key is loaded with an empty password string.
		CBSM2.setPrivateKey(file(SM2.getPrivateKey(kp)), "");
		byte[] data = "pay 100".getBytes();
		assertArrayEquals(data, CBSM2.decrypt(CBSM2.encrypt(data)));
		byte[] sign = CBSM2.signature(data);
		assertTrue(CBSM2.verify(data, sign));
		assertFalse(CBSM2.verify("pay 900".getBytes(), sign));
		// the verifier holds only the signer's certificate beside its own private key
		CBSM2.setPrivateKey(file(SM2.getPrivateKey(SM2.generateKeyPair())), "");
		assertTrue(CBSM2.verify(data, sign));
		assertFalse(CBSM2.verify("pay 900".getBytes(), sign));
		try {
			// Ten zero bytes are no valid SM2 ciphertext and raise the coded exception.
			CBSM2.decrypt(new byte[10]);
			fail();
		} catch (CBException e) {
			assertEquals("MPCM033", e.getMessage());
		}
	}

	@Test
	public void sm3AndSm4() throws Exception {
		assertEquals("66C7F0F462EEEDD9D1F2D46BDC10E4E24167C4875CF2F7A2297DA02B8F4BA8E0",
				CBHex.encode(CBSM3.getHashByString("abc")));
		// The stream variant drops the line break: hashing the stream ab, newline, c gives the
		// same digest as the string abc.
		assertArrayEquals(CBSM3.getHashByString("abc"), CBSM3.getHashByInputStream(new ByteArrayInputStream("ab\nc".getBytes())));

		// This 16-byte value serves as both the key and the plaintext.
		byte[] key = CBHex.decode("0123456789abcdeffedcba9876543210");
		byte[] ecb = CBSM4.encrypt(key, key, "ECB", null);
		// Only the first 16-byte block is compared, since the output may be longer than one block;
		// it is the well-known sample ciphertext for this key and block.
		assertEquals("681EDF34D206965E86B3E94F536E4246", CBHex.encode(ecb).substring(0, 32));
		assertArrayEquals(key, CBSM4.decrypt(key, ecb, "ECB", null));
		byte[] twice = CBHex.decode("0123456789abcdeffedcba98765432100123456789abcdeffedcba9876543210");
		byte[] iv = new byte[16];
		// Two identical blocks under a zero IV; CBC chains each block to the previous ciphertext,
		// so the two encrypted halves differ.
		byte[] cbc = CBSM4.encrypt(key, twice, "CBC", iv);
		assertFalse(Arrays.equals(Arrays.copyOfRange(cbc, 0, 16), Arrays.copyOfRange(cbc, 16, 32)));
		assertArrayEquals(twice, CBSM4.decrypt(key, cbc, "CBC", iv));
		// A 3-byte key makes encrypt return null rather than throw.
		assertNull(CBSM4.encrypt(new byte[3], twice, "ECB", null));
	}

	@Test
	public void tripleDes() throws Exception {
		byte[] data = "business json".getBytes();
		// These 24 bytes are the three 8-byte parts that the string overloads take separately, so
		// both forms give the same ciphertext.
		byte[] key = "SERVER01CLIENT01SESSION1".getBytes();
		byte[] sealed = CB3Des.encrypt(data, key);
		assertArrayEquals(sealed, CB3Des.encrypt(data, "SERVER01", "CLIENT01", "SESSION1"));
		assertArrayEquals(data, CB3Des.decrypt(sealed, "SERVER01", "CLIENT01", "SESSION1"));
		assertArrayEquals(data, CB3Des.decrypt(sealed, key));
		// Five bytes are not a whole 8-byte block; the byte-key decrypt returns null for them
		// while the string overload throws.
		assertNull(CB3Des.decrypt(new byte[5], key));
		try {
			CB3Des.decrypt(new byte[5], "SERVER01", "CLIENT01", "SESSION1");
			fail();
		} catch (CBException e) {
			assertEquals("MPCM021", e.getMessage());
		}
	}

	@Test
	public void rsaInBlocksBothWays() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair kp = generator.generateKeyPair();
		RSAKey pub = (RSAKey) kp.getPublic(), pri = (RSAKey) kp.getPrivate();
		byte[] data = new byte[300];
		Arrays.fill(data, (byte) 7);
		byte[] sealed = CBRSA.encrypt(pub, data);
		// A 1024-bit key gives 128-byte blocks, so the 300 bytes of data come out as three blocks,
		// 384 bytes.
		assertEquals(3 * 128, sealed.length);
		assertArrayEquals(data, CBRSA.decrypt(pri, sealed));
		// Encrypting with the private key and decrypting with the public key also gets the data
		// back.
		assertArrayEquals(data, CBRSA.decrypt(pub, CBRSA.encrypt(pri, data)));
		try {
			// 100 bytes is not a whole number of 128-byte blocks, so decrypt fails with a coded
			// exception.
			CBRSA.decrypt(pri, new byte[100]);
			fail();
		} catch (CBException e) {
			assertEquals("MPCM031", e.getMessage());
		}
	}

	@Test
	public void hashesAndKeys() throws Exception {
		// Type 1 yields a 16-byte digest and type 2 a 20-byte one, 32 and 40 hex digits; type 3 is
		// rejected.
		assertEquals("900150983CD24FB0D6963F7D28E17F72", CBHex.encode(CBHash.getHashByString(1, "abc")));
		assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", CBHex.encode(CBHash.getHashByBytes(2, "abc".getBytes())));
		assertArrayEquals(CBHash.getHashByString(2, "abc"), CBHash.getHashByInputStream(2, new ByteArrayInputStream("abc".getBytes())));
		try {
			CBHash.getHashByString(3, "abc");
			fail();
		} catch (CBInvalidTypeException e) {
			assertEquals("MPCM007", e.getMessage());
		}
		// makeHashString hashes the string followed by the bytes with type 1 and returns uppercase
		// hex, so a plus b matches the hash of ab.
		assertEquals(CBHex.encode(CBHash.getHashByString(1, "ab")), CBClientKeyStore.makeHashString("a", "b".getBytes()));

		byte[] license = new byte[32];
		// A 32-byte licence and a label give a 24-byte key by default; a copy of the same bytes
		// gives the same key, and another label a different one.
		byte[] key = CBLicenseUtil.getKey(license, "html");
		assertEquals(24, key.length);
		assertArrayEquals(key, CBLicenseUtil.getKey(license.clone(), "html"));
		assertFalse(Arrays.equals(key, CBLicenseUtil.getKey(license, "pin")));
		// A numeric suffix after the bar sets the key length; a non-numeric one falls back to 24.
		assertEquals(16, CBLicenseUtil.getKey(license, "html|16").length);
		assertEquals(24, CBLicenseUtil.getKey(license, "html|x").length);
		byte[] longKey = CBLicenseUtil.getKey(license, "html|40");
		// At 40 bytes the two 20-byte halves differ, so a longer key is not one block repeated.
		assertFalse(Arrays.equals(Arrays.copyOf(longKey, 20), Arrays.copyOfRange(longKey, 20, 40)));
		license[22] = 1; // every licence byte counts
		assertFalse(Arrays.equals(key, CBLicenseUtil.getKey(license, "html")));
	}
}
