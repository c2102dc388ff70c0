/*
 * Builds a phone-style numeric keypad from a one-page KeyList of digits, styled by
 * NineButtonDecorator. Keys 1–9 fill three rows, and 0 sits in the bottom row between done and
 * delete keys made with createKey. Every key gets the same small margin on all four sides. Key
 * presses go to handleKey, which defers to the base class first.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.common.util.CBDeviceUtil;

/**
 * 小数字键盘
 * 1 2 3
 * 4 5 6
 * 7 8 9
 * 完成 0 退格
 */
public class SmallNumberSubKeyboardView extends SubKeyboardViewBase {
	private KeyList keyList;

	public SmallNumberSubKeyboardView(final ViewGroup parent, SubKeyboardViewListener subKeyboardViewListener) {
		super(parent, subKeyboardViewListener);

		final Context context = parent.getContext();

		container = new LinearLayout(context);

		// 数字表
		keyList = new KeyList(this, //
				new String[] { "0123456789" }, //
				new NineButtonDecorator());

		((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);

		// The keypad fills its parent in both directions instead of wrapping its rows.
		final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(params);

		// Converted to pixels once and reused for every key, including the done, zero and delete
		// keys of row four.
		final int margin = CBDeviceUtil.dip2px(0.4f);

		// 第一行
		LinearLayout row1 = new LinearLayout(context);
		for (int i = 1; i < 4; i++) {
			Button key = keyList.getKey(i);
			getParams(key).setMargins(margin, margin, margin, margin);
			row1.addView(key);
		}
		container.addView(row1, createRowParams());

		// 第二行
		LinearLayout row2 = new LinearLayout(context);
		for (int i = 4; i < 7; i++) {
			Button key = keyList.getKey(i);
			getParams(key).setMargins(margin, margin, margin, margin);
			row2.addView(key);
		}
		container.addView(row2, createRowParams());

		// 第三行
		LinearLayout row3 = new LinearLayout(context);
		for (int i = 7; i < 10; i++) {
			Button key = keyList.getKey(i);
			getParams(key).setMargins(margin, margin, margin, margin);
			row3.addView(key);
		}
		container.addView(row3, createRowParams());

		// 第四行
		LinearLayout row4 = new LinearLayout(context);

		// [完成]
		Button btnDone = createKey(KeyEvent.KEYCODE_ENTER);
		getParams(btnDone).setMargins(margin, margin, margin, margin);
		btnDone.setText("完成");
		btnDone.setTextColor(Color.WHITE);
		btnDone.setBackgroundColor(context.getResources().getColor(R.color.keyboard_char_main_bg));
		row4.addView(btnDone);

		// Digit 0 is added after the done key, so the bottom row reads done, 0, delete.
		Button key = keyList.getKey(0);
		getParams(key).setMargins(margin, margin, margin, margin);
		row4.addView(key);

		// [删除]
		Button btnDelete = createKey(KeyEvent.KEYCODE_DEL);
		getParams(btnDelete).setMargins(margin, margin, margin, margin);
		btnDelete.setBackgroundResource(R.drawable.fw_kb_backspace_selected_selector);
		row4.addView(btnDelete);

		container.addView(row4, createRowParams());
	}

	@Override
	protected boolean handleKey(View v, int keyCode) {

		// Only codes the base class does not consume reach the switch; any other unmatched code
		// returns false.
		if (!super.handleKey(v, keyCode)) {

			switch (keyCode) {

				case KeyEvent.KEYCODE_SYM:
					// 切换到字母键盘
					listener.onSwitchKeyboardType(0);
					return true;
			}

			return false;
		} else {
			return true;
		}
	}

	@Override
	public void release() {
		// Passes release on to the KeyList, the only object this view keeps in a field.
		keyList.release();
	}

}
