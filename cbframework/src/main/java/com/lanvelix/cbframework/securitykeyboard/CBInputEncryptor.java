/*
 * Contract for a password-field encryptor fed each typed or deleted character, returning the
 * encrypted value.
 */
package com.lanvelix.cbframework.securitykeyboard;

public interface CBInputEncryptor {

	/**
	 * 获取密码控件加密器
	 */
	CBInputEncryptor getInstance();
	
	/**
	 * 重置当前加密结果值
	 */
	void reset();

	/**
	 * 用户输入字符回调
	 */
	void input(char c);

	/**
	 * 用户删除一个字符回调
	 */
	void delete();
	
	/**
	 * 获取加密后的密码
	 */
	String getValue();
}
