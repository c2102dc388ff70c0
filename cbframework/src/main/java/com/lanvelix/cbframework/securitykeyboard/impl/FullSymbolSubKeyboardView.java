/*
 * Builds a four-row symbol keyboard. Its 25 character keys come from a two-page KeyList and sit
 * beside shift, delete, ABC, space and done keys made with createKey. Touches reach handleKey,
 * which lets the base class handle a code first and only then deals with page switching and the
 * switch back to letters. The switch button's label and the KeyList page change together, in
 * handleKey and in reinit, so the two must stay in step.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvelix.cbframework.R;

public class FullSymbolSubKeyboardView extends SubKeyboardViewBase {
	private KeyList keyList;
	private Button switchButton;

	public FullSymbolSubKeyboardView(final ViewGroup parent,
			SubKeyboardViewListener subKeyboardViewListener) {

		super(parent, subKeyboardViewListener);

		final Context context = parent.getContext();
		container = new LinearLayout(context);

		// 符号表
		keyList = new KeyList(this, //
				new String[] {
						"1234567890-/:;()$&@\".,?!`",
				        "[]{}#%^*+=_\\|~<>€£¥·.,?!'"});
		
		((LinearLayout) container).setOrientation(LinearLayout.VERTICAL);
		
		// 第一行

		LinearLayout row1 = new LinearLayout(context);
		for (int i = 0; i < 10; i++) {
			row1.addView(getKeyButton(i));
		}

		container.addView(row1, createRowParams());

		// 第二行

		LinearLayout row2 = new LinearLayout(context);
		for (int i = 10; i < 20; i++) {
			row2.addView(getKeyButton(i));
		}

		container.addView(row2, createRowParams());

		// 第三行
		LinearLayout row3 = new LinearLayout(context);

		// [#+=]
		switchButton = createKey(KeyEvent.KEYCODE_SHIFT_LEFT);
		switchButton.setText("#+=");
		// Row three's weights add up to 3 + 5×2 + 3 = 16, so each symbol key gets 2/16 of the row
		// and the two outer keys get 3/16 each.
		getParams(switchButton).weight = 3;
		row3.addView(switchButton);

		// 符号
		for (int i = 20; i < 25; i++) {
			Button btn = getKeyButton(i);
			getParams(btn).weight = 2;
			row3.addView(btn);
		}

		// [删除]
		Button btnDelete = createKey(KeyEvent.KEYCODE_DEL);
		getParams(btnDelete).weight = 3;
		
		btnDelete.setBackgroundResource(R.drawable.fw_keyboard_backspace);

		row3.addView(btnDelete);

		container.addView(row3, createRowParams());

		// 第四行
		LinearLayout row4 = new LinearLayout(context);

		// [ABC]
		Button btnABC = createKey(KeyEvent.KEYCODE_SYM);
		btnABC.setText("ABC");
		getParams(btnABC).weight = 3;
		row4.addView(btnABC);
		
		// [空格]
		Button space = createKey(KeyEvent.KEYCODE_SPACE);
		space.setText("空格");
		// Row four's weights add up to 3 + 4 + 3 = 10, which gives the space key 40% of the width.
		getParams(space).weight = 4;
		
		space.setBackgroundResource(R.drawable.fw_kb_key_normal);
		
		row4.addView(space);

		// [完成]
		Button btnDone = createKey(KeyEvent.KEYCODE_ENTER);
		btnDone.setText("完成");
		getParams(btnDone).weight = 3;
		row4.addView(btnDone);

		container.addView(row4, createRowParams());
	}

	
	/** 按索引取得按键 */
	private Button getKeyButton(int idx) {
		return keyList.getKey(idx);
	}

	@Override
	protected boolean handleKey(View v, int keyCode) {

		// Codes the base class consumes never reach the switch below; only unhandled codes fall
		// through to it.
		if (!super.handleKey(v, keyCode)) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_SHIFT_LEFT:
				// Each press flips the label between "#+=" and "123" alongside switchPage. The
				// label must therefore start as "#+=" on page 0 for the two to stay matched.
				keyList.switchPage();
				if ("#+=".equals(switchButton.getText().toString())) {
					switchButton.setText("123");
				} else {
					switchButton.setText("#+=");
				}
				return true;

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
		keyList.release();
	}
	
	@Override
	public void reinit() {
		// Resets the label and the page together, so a reopened keyboard shows page 0 with the
		// matching "#+=" label.
		switchButton.setText("#+=");
		keyList.setPage(0);
	}

	
}
