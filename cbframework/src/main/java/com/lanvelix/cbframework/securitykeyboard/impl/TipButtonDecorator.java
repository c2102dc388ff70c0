/*
 * Styles keyboard keys and shows an enlarged preview of the pressed key in a popup window. The
 * constructor builds the popup, one shared layout-params object and one shared
 * TipButtonTouchListener. decorate applies these to each Button, and release dismisses the popup.
 * The touch listener reads the popup field directly to position and hide it.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.common.util.CBDeviceUtil;

import java.util.Locale;

public class TipButtonDecorator implements ViewDecorator {
	/**
	 * Package-visible so TipButtonTouchListener can show, move and dismiss it.
	 */
	PopupWindow popup;

	private float textSize;
	private LinearLayout.LayoutParams keyParams;
	private View.OnTouchListener touchListener;


	public TipButtonDecorator(View anchor) {
		final Context context = anchor.getContext();
		popup = new PopupWindow(context);
		Button tipButton = new Button(context);
		tipButton.setBackgroundColor(Color.WHITE);
		tipButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		tipButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, CBDeviceUtil.sp2px(18));
		tipButton.setTextColor(Color.BLACK);
		popup.setContentView(tipButton);
		popup.setWidth(CBDeviceUtil.dip2px(70));
		popup.setHeight(CBDeviceUtil.dip2px(135));
		popup.setFocusable(false);
		// The popup is neither focusable nor touchable, so it does not take focus or touches from
		// the keys beneath it.
		popup.setTouchable(false);
		popup.setBackgroundDrawable(new BitmapDrawable(context.getResources()));

		textSize = context.getResources().getDimension(R.dimen.cyberpay_fw_key_textSize);
		final int keysMargin = CBDeviceUtil.dip2px(3);
		// Width 0 with weight 1 splits a row evenly among the decorated keys; this single instance
		// is set on every key.
		keyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		keyParams.weight = 1;
		keyParams.setMargins(keysMargin, keysMargin, keysMargin, keysMargin);

		touchListener = new TipButtonTouchListener(this, tipButton, anchor);
	}

	@Override
	public void decorate(View v) {
		if (v instanceof Button) {
			Button key = (Button) v;
			key.setLayoutParams(keyParams);
			key.setOnTouchListener(touchListener);
			key.setSoundEffectsEnabled(false);
			key.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			key.setTextColor(Color.BLACK);
			key.setPadding(0, 0, 0, 0);
			key.setSingleLine();
			key.setGravity(Gravity.CENTER);
			key.setBackgroundResource(R.drawable.fw_kb_key_normal);
			// The label comes from the key's tag, upper-cased with the default locale, so the tag
			// must be set before decorate runs.
			key.setText(key.getTag().toString().toUpperCase(Locale.getDefault()));
		}
	}

	@Override
	public void release() {
		popup.dismiss();
	}
	
}
