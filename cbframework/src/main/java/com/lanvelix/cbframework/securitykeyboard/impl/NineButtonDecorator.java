/*
 * Styles a key for the nine-grid number pad: equal-weight layout, no click sound, black centred
 * text with no padding, the normal key background, and the key's tag as its label.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanvelix.cbframework.R;

/**
 * 九宫格数字键盘的按键装饰器
 */
public class NineButtonDecorator implements ViewDecorator {
	private LinearLayout.LayoutParams keyParams;

	public NineButtonDecorator() {
		// One params object is set on every decorated key; with width 0 and weight 1, keys in a
		// row split its width equally.
		keyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		keyParams.weight = 1;
	}

	@Override
	public void decorate(View v) {
		if (v instanceof Button) {
			Button key = (Button) v;
			key.setLayoutParams(keyParams);
			key.setSoundEffectsEnabled(false);
			key.setTextSize(TypedValue.COMPLEX_UNIT_PX, key.getResources().getDimension(R.dimen.cyberpay_fw_key_textSize));
			key.setTextColor(Color.BLACK);
			key.setPadding(0, 0, 0, 0);
			key.setGravity(Gravity.CENTER);
			key.setBackgroundResource(R.drawable.fw_kb_key_normal);
			key.setText(key.getTag().toString());
		}
	}

	@Override
	public void release() {

	}

}
