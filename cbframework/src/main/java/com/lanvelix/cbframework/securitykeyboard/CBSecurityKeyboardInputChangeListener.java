package com.lanvelix.cbframework.securitykeyboard;

import android.view.View;

/**
 * 
 * 安全键盘输入变化监听，由宿主的顶层Activity实现
 */
public interface CBSecurityKeyboardInputChangeListener {

	/**
	 * 输入内容变化回调(输入、删除、取消)
	 * 
	 * @param view 正在输入的控件
	 */
	void onInputChange(View view);
}
