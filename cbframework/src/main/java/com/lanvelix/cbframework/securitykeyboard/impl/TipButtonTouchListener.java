/*
 * Shows the key preview popup above the pressed key on touch down and hides it shortly after
 * release. The position comes from the key's on-screen location and is clamped to whichever screen
 * side would overflow. The released flag, shared with a delayed hideTask, stops the popup from
 * being dismissed once a new press has reused it.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.common.util.CBDeviceUtil;
import com.lanvelix.cbframework.common.util.CBInvokeLater;

class TipButtonTouchListener implements View.OnTouchListener {
	/** 持有 popup 的装饰器 */
	final TipButtonDecorator decorator;

	private final Button tipButton;

	private boolean released;

	private Runnable hideTask;

	private final View anchor;

	TipButtonTouchListener(TipButtonDecorator decorator, Button tipButton, View anchor) {
		this.decorator = decorator;
		this.tipButton = tipButton;
		this.anchor = anchor;

		hideTask = new Runnable() {
			@Override
			public void run() {
				// A press that arrives during the delay resets released, so the popup stays up for
				// the new key.
				if (released) {
					decorator.popup.dismiss();
				}
			}
		};
	}

	@Override
	public boolean onTouch(View v, MotionEvent motionEvent) {
		if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			released = false;

			// 设置 popup 要显示的内容
			tipButton.setText(((Button) v).getText());

			// 获得该 button 在屏幕上的绝对位置
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			// 设置 popup 背景
			// 同时计算出 popup 中心点相对于 button 中心点的偏移
			int x;
			final int width = v.getWidth();
			// 右边界溢出
			if (decorator.popup.getWidth() / 2 + location[0] + width / 2 > CBDeviceUtil.getScreenWidth()) {
				decorator.popup.getContentView().setBackgroundResource(R.drawable.fw_select_right);
				x = location[0] + width - decorator.popup.getWidth() + 3;
			}
			// 左边界溢出
			else if (location[0] + width / 2 - decorator.popup.getWidth() / 2 < 0) {
				decorator.popup.getContentView().setBackgroundResource(R.drawable.fw_select_left);
				x = location[0];
			}
			// 左右都没溢出，把popup水平放在整键的中心
			else {
				decorator.popup.getContentView().setBackgroundResource(R.drawable.fw_select_middle);
				x = location[0] - (decorator.popup.getWidth() - width) / 2;

			}
			// 计算 popup 的纵坐标
			int y = (int) (location[1] - decorator.popup.getHeight() * 1.01 + v.getHeight() + 5);

			// 生成或更新 popup
			if (decorator.popup.isShowing()) {
				// Reusing a popup that is already showing moves it instead of opening a second
				// one.
				decorator.popup.update(x, y, decorator.popup.getWidth(),
						decorator.popup.getHeight());
			} else {
				decorator.popup.showAtLocation(anchor.getRootView(), Gravity.LEFT | Gravity.TOP, x,
						y);
			}
		} else if (motionEvent.getAction() == MotionEvent.ACTION_UP
				|| motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
			released = true;
			// Hiding is delayed and checked through released, not done at once, so a quick next
			// press keeps the popup open.
			CBInvokeLater.postDelayed(hideTask, 200);
		}
		// 不拦截事件，保持键盘默认响应
		return false;
	}
}
