package com.lanvelix.cbframework.securitykeyboard;

/**
 * 
 * 安全键盘监听
 */
public interface CBSecurityKeyboardListener {
	
	/**
	 * 键盘弹出回调
	 */
	void onKeyboardPopup();
	
	/**
	 * 回调用户的输入
	 */
	void onInput(char c);

	/**
	 * 按下删除键回调
	 */
	void onDelete();

	/**
	 * 按下完成键回调
	 */
	void onDone();

	/**
	 * 按下取消键回调
	 */
	void onCancel();

}
