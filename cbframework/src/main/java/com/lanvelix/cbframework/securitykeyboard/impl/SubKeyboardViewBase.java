/*
 * Base for sub-keyboards. It makes uniformly styled keys whose clicks go to handleKey, sizes rows,
 * and handles the keys that all sub-keyboards share. Subclasses build container in their
 * constructor and implement release. They override handleKey to call super first and add their own
 * codes. The parent view provides the Context for every key.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.common.util.CBDeviceUtil;

/**
 * 子键盘基类。子类在构造方法中创建 container 及其中的按键。
 * 按键码为 Android 的 KeyEvent 码：66 完成，67 删除，62 空格，111 取消，
 * 59 翻页，63 切换键盘；0 为字符键，输入按键的tag。
 */
public abstract class SubKeyboardViewBase {
	/** 宿主窗口的根视图，按键提示的 popup 挂在它上面 */
	protected final ViewGroup parent;

	/** 子键盘与键盘之间的监听器 */
	protected final SubKeyboardViewListener listener;

	/** 子键盘的视图，由子类创建 */
	protected ViewGroup container;

	public SubKeyboardViewBase(final ViewGroup parent, SubKeyboardViewListener subKeyboardViewListener) {
		this.parent = parent;
		this.listener = subKeyboardViewListener;
	}

	/** 创建一个按键，点击时交给 handleKey 处理 */
	protected Button createKey(final int keyCode) {
		Button key = new Button(parent.getContext());
		// Width 0 with weight 1 lets a subclass resize a key later by changing the weight from
		// getParams.
		key.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		key.setSoundEffectsEnabled(false);
		key.setTextSize(TypedValue.COMPLEX_UNIT_PX, key.getResources().getDimension(R.dimen.cyberpay_fw_key_textSize));
		key.setTextColor(Color.BLACK);
		key.setPadding(0, 0, 0, 0);
		key.setSingleLine();
		key.setGravity(Gravity.CENTER);
		// 功能键的底色
		key.setBackgroundColor(Color.rgb(0xAD, 0xB3, 0xBC));
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			// 调用方只给删除键设置背景，这里给它文字
			key.setText("删除");
		}
		key.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The key code is bound when the key is made, but a character key reads its tag at
				// click time, so a KeyList page change takes effect without new listeners.
				handleKey(v, keyCode);
			}
		});
		return key;
	}

	/** 创建一行输入按钮的参数：屏宽，屏高的十分之一 */
	protected LinearLayout.LayoutParams createRowParams() {
		// On a 2000-pixel-tall screen a row is 2000*0.4/4 = 200 pixels, so four rows fill 40% of
		// the screen height.
		final int rowHeight = (int) (CBDeviceUtil.getScreenHeight() * 0.4 / 4);

		return new LinearLayout.LayoutParams(CBDeviceUtil.getScreenWidth(), rowHeight);
	}

	/** 取得按键的布局参数 */
	protected LinearLayout.LayoutParams getParams(Button key) {
		return (LinearLayout.LayoutParams) key.getLayoutParams();
	}

	/**
	 * 处理各子键盘共有的按键
	 * 
	 * @return 已处理返回true
	 */
	protected boolean handleKey(View v, int keyCode) {
		switch (keyCode) {
		case 0:
			// Types the first character of the tag that KeyList set for the current page.
			listener.onInput(v.getTag().toString().charAt(0));
			return true;
		case KeyEvent.KEYCODE_SPACE:
			listener.onInput(' ');
			return true;
		case KeyEvent.KEYCODE_ENTER:
			listener.onDone();
			return true;
		case KeyEvent.KEYCODE_DEL:
			listener.onDelete();
			return true;
		case KeyEvent.KEYCODE_ESCAPE:
			listener.onCancel();
			return true;
		}
		return false;
	}

	/** 释放子键盘占用的资源(键盘隐藏时) */
	public abstract void release();

	/** 恢复到初始状态(切换到该子键盘时) */
	public void reinit() {

	}
}
