package com.lanvelix.cbframework.securitykeyboard.impl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
	PopupWindow popup;

	private float textSize;
	private LinearLayout.LayoutParams keyParams;
	private View.OnTouchListener touchListener;


	public TipButtonDecorator(View keyboardArea) {
		final Context context = keyboardArea.getContext();
		popup = new PopupWindow(context);
		Button popup_key = new Button(context);
		popup_key.setBackgroundColor(Color.WHITE);
		popup_key.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		popup_key.setTextSize(TypedValue.COMPLEX_UNIT_PX, CBDeviceUtil.sp2px(18));
		popup_key.setTextColor(Color.BLACK);
		popup.setContentView(popup_key);
		popup.setWidth(CBDeviceUtil.dip2px(70));
		popup.setHeight(CBDeviceUtil.dip2px(135));
		popup.setFocusable(false);
		popup.setTouchable(false);
		Drawable drawable = new BitmapDrawable(context.getResources());
		popup.setBackgroundDrawable(drawable);

		textSize = context.getResources().getDimension(R.dimen.cyberpay_fw_key_textSize);
		final int keysMargin = CBDeviceUtil.dip2px(3);
		keyParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		keyParams.weight = 1;
		keyParams.setMargins(keysMargin, keysMargin, keysMargin, keysMargin);

		touchListener = new TipButtonTouchListener(this, popup_key, keyboardArea);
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
			key.setText(key.getTag().toString().toUpperCase(Locale.getDefault()));
		}
	}

	@Override
	public void release() {
		popup.dismiss();
	}
	
}
