/*
 * Builds the letter keyboard from a KeyList of 26 character keys, with a lowercase and an
 * uppercase page laid out 10, 9 and 7 across three rows. Shift, delete, 123, cancel, space and
 * done keys are added around them. Keys shared by all sub-keyboards are handled in the base class.
 * This class adds shift, which flips the KeyList page and its own label, and 123, which asks the
 * listener for keyboard type 1.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvelix.cbframework.R;

/**
 * 字母键盘
 * q w e r t y u i o p
 * a s d f g h j k l
 * 大写 z x c v b n m 删除
 * 123 取消 空格 完成
 */
public class FullLetterSubKeyboardView extends SubKeyboardViewBase {
	private KeyList keyList;
	private Button shiftButton;

	public FullLetterSubKeyboardView(final ViewGroup parent,
			SubKeyboardViewListener subKeyboardViewListener) {

		super(parent, subKeyboardViewListener);

		final Context context = parent.getContext();
		container = new LinearLayout(context);

		// 字母表：小写、大写
		keyList = new KeyList(this, //
				new String[] {
						"qwertyuiopasdfghjklzxcvbnm",
						"QWERTYUIOPASDFGHJKLZXCVBNM"});

		((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);

		// 第一行
		LinearLayout row1 = new LinearLayout(context);
		// Indices 0 to 9 are the first ten characters of the current page, "q" through "p".
		for (int i = 0; i < 10; i++) {
			row1.addView(keyList.getKey(i));
		}
		container.addView(row1, createRowParams());

		// 第二行
		LinearLayout row2 = new LinearLayout(context);
		for (int i = 10; i < 19; i++) {
			row2.addView(keyList.getKey(i));
		}
		container.addView(row2, createRowParams());

		// 第三行
		LinearLayout row3 = new LinearLayout(context);

		// [大写]
		shiftButton = createKey(KeyEvent.KEYCODE_SHIFT_LEFT);
		shiftButton.setText("大写");
		// Shift and delete weigh 1.5 each beside seven keys of weight 1, so row three totals 10
		// like row one; row four is 2+2+4+2, also 10.
		getParams(shiftButton).weight = 1.5f;
		row3.addView(shiftButton);

		// Indices 19 to 25 are "z" through "m". Both pages list letters in the same order, so an
		// index keeps its position when the case flips.
		for (int i = 19; i < 26; i++) {
			row3.addView(keyList.getKey(i));
		}

		// [删除]
		Button btnDelete = createKey(KeyEvent.KEYCODE_DEL);
		getParams(btnDelete).weight = 1.5f;
		btnDelete.setBackgroundResource(R.drawable.fw_keyboard_backspace);
		row3.addView(btnDelete);

		container.addView(row3, createRowParams());

		// 第四行
		LinearLayout row4 = new LinearLayout(context);

		// [123] 切换到符号键盘
		Button btnSymbol = createKey(KeyEvent.KEYCODE_SYM);
		btnSymbol.setText("123");
		getParams(btnSymbol).weight = 2;
		row4.addView(btnSymbol);

		// [取消]
		Button btnCancel = createKey(KeyEvent.KEYCODE_ESCAPE);
		btnCancel.setText("取消");
		getParams(btnCancel).weight = 2;
		row4.addView(btnCancel);

		// [空格]
		Button space = createKey(KeyEvent.KEYCODE_SPACE);
		space.setText("空格");
		getParams(space).weight = 4;
		space.setBackgroundResource(R.drawable.fw_kb_key_normal);
		row4.addView(space);

		// [完成]
		Button btnDone = createKey(KeyEvent.KEYCODE_ENTER);
		btnDone.setText("完成");
		getParams(btnDone).weight = 2;
		row4.addView(btnDone);

		container.addView(row4, createRowParams());
	}

	@Override
	protected boolean handleKey(View v, int keyCode) {

		if (!super.handleKey(v, keyCode)) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				// 大小写切换
				keyList.switchPage();
				// The label starts as "大写" on the lowercase page and turns to "小写" after the
				// switch to uppercase, so it names the page that the next press shows.
				if ("大写".equals(shiftButton.getText().toString())) {
					shiftButton.setText("小写");
				} else {
					shiftButton.setText("大写");
				}
				return true;

			case KeyEvent.KEYCODE_SYM:
				// 切换到符号键盘
				listener.onSwitchKeyboardType(1);
				return true;
			}

			return false;
		} else {
			return true;
		}
	}

	@Override
	public void release() {
		keyList.release();
	}

	@Override
	public void reinit() {
		// Restores the lowercase page and its matching label, so the letter keyboard shows
		// lowercase each time it opens.
		shiftButton.setText("大写");
		keyList.setPage(0);
	}

}
