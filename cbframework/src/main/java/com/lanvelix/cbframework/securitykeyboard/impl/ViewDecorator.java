package com.lanvelix.cbframework.securitykeyboard.impl;

import android.view.View;

/**
 * 按键装饰器：设置按键的外观和行为
 */
public interface ViewDecorator {
	/**
	 * 装饰一个按键(按键的tag为其字符)
	 */
	void decorate(View v);

	/**
	 * 释放装饰器占用的资源
	 */
	void release();
}
