/*
 * Maps an encryptor name to a fresh encryptor: "default" gets a new instance made by the shared
 * prototype, and any other name, or null, gets null.
 */
package com.lanvelix.cbframework.securitykeyboard;

import com.lanvelix.cbframework.securitykeyboard.impl.CBDefaultInputEncryptor;

/**
 * 
 * 输入加密器管理
 */
public class CBInputEncryptorManager {

	/**
	 * 缺省加密器("default")
	 */
	private static final CBInputEncryptor DEFAULT_ENCRYPTOR = new CBDefaultInputEncryptor();

	/**
	 * 按名称获取一个新的加密器
	 * 
	 * @param name 加密器名称
	 * @return 加密器，名称为null或未知时返回null(不加密)
	 */
	public static CBInputEncryptor getEncrypterInstance(String name) {
		if ("default".equals(name)) {
			return DEFAULT_ENCRYPTOR.getInstance();
		}
		return null;
	}
}
