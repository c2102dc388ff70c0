package com.lanvelix.cbframework.security;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * keystore缺省接口
 * <p>
 * 提供rsa公钥、私钥及加密算法key
 */
public interface CBKeyStore {

	/**
	 * 根据编号获取对应公钥
	 * 
	 * @param id
	 *            编号
	 * @return 公钥
	 */
	public RSAPublicKey getPublicKey(String id);

	/**
	 * 根据编号获取对应私钥
	 * 
	 * @param id
	 *            编号
	 * @return 私钥
	 */
	public RSAPrivateKey getPrivateKey(String id);

	/**
	 * 根据编号获取对应加密算法key
	 * @param id
	 *            编号
	 * @return 加密算法key
	 */
	public byte[] getEncryptKey(String id);

	/**
	 * 获取默认公钥
	 * @return 公钥
	 */
	public RSAPublicKey getPublicKey();

	/**
	 * 获取默认私钥
	 * @return 私钥
	 */
	public RSAPrivateKey getPrivateKey();

	/**
	 * 获取默认加密算法key
	 * 
	 * @return 加密算法key
	 */
	public byte[] getEncryptKey();
	
}
