package com.lanvelix.cbframework.securitykeyboard;

import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONObject;

/**
 * 
 * 安全键盘接口定义
 */
public interface CBSecurityKeyboard {

	/**
	 * 为网页弹出安全键盘，键盘事件回调给listener
	 * 
	 * @param view 网页
	 * @param listener 键盘监听
	 * @param options 键盘选项(mask, maxLength, keyboardType, encryptor)，可为null
	 */
	void show(WebView view, CBSecurityKeyboardListener listener, JSONObject options);

	/**
	 * 为输入框弹出安全键盘
	 * 
	 * @param view 输入框
	 * @param options 键盘选项(mask, maxLength, keyboardType, encryptor)，可为null
	 */
	void show(EditText view, JSONObject options);

	/**
	 * 隐藏安全键盘
	 */
	void hide();

	/**
	 * 获取当前输入值(有加密器时为加密后的值)
	 */
	String getValue();

	/**
	 * 当前输入是否加密
	 */
	boolean isEncrypt();

	/**
	 * 设置输入统计器
	 */
	void setInputStatistician(CBInputStatistician statistician);

	/**
	 * 获取输入统计器
	 */
	CBInputStatistician getInputStatistician();

	/**
	 * 安全键盘是否正在显示
	 */
	boolean isShowing();

	/**
	 * 清空当前输入
	 */
	void clear();
}
