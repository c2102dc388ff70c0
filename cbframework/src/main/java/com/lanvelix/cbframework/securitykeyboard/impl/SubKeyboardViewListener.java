package com.lanvelix.cbframework.securitykeyboard.impl;

/**
 * 子键盘与其容器（键盘）之间通信的监听器
 */
public interface SubKeyboardViewListener {
	/**
	 * 取消输入
	 */
	void onCancel();

	/**
	 * 输入一个字符
	 */
	void onInput(char input);

	/**
	 * 点击退格键
	 */
	void onDelete();

	/**
	 * 切换子键盘
	 *
	 * @param keyboardType
	 *            键盘类型
	 */
	void onSwitchKeyboardType(int keyboardType);

	/**
	 * 点击完成键
	 */
	void onDone();

}
