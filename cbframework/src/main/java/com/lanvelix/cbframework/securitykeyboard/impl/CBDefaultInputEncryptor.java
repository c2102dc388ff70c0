/*
 * Collects typed characters in a buffer. getValue RSA-encrypts the whole buffer with the client
 * key store's public key and returns Base64, or null after logging a failure.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import com.lanvelix.cbframework.common.security.CBRSA;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.security.CBClientKeyStore;
import com.lanvelix.cbframework.securitykeyboard.CBInputEncryptor;

/**
 * 缺省加密器：用框架证书的公钥对已输入的全部字符做RSA加密，结果为Base64
 */
public class CBDefaultInputEncryptor implements CBInputEncryptor {

	private final StringBuilder input = new StringBuilder();

	@Override
	public CBInputEncryptor getInstance() {
		// Each instance owns its buffer, so a new empty encryptor is returned rather than this
		// one.
		return new CBDefaultInputEncryptor();
	}

	@Override
	public void reset() {
		input.setLength(0);
	}

	@Override
	public void input(char c) {
		input.append(c);
	}

	@Override
	public void delete() {
		// On an empty buffer the index is -1 and deleteCharAt throws
		// StringIndexOutOfBoundsException.
		input.deleteCharAt(input.length() - 1);
	}

	@Override
	public String getValue() {
		try {
			return CBConverter.bytesToBase64(CBRSA.encrypt(CBClientKeyStore.INSTANCE.getPublicKey(), input.toString().getBytes("UTF-8")));
		} catch (Exception e) {
			CBLogger.t(e);
			return null;
		}
	}
}
