/*
 * Shows one cached sub-keyboard at a time in a vertical layout. It forwards that sub-keyboard's
 * input, delete, done and cancel events to the keyboard listener, and handles switch requests
 * itself. Sub-keyboards are built lazily for each type, with the window's root view as their
 * parent, so setRootView must come before setKeyboardType, which casts that view to ViewGroup. A
 * new root view releases and drops every cached sub-keyboard.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboardListener;

/**
 * 安全键盘视图：承载子键盘(0 字母，1 符号，2 数字)，把子键盘的输入、删除、完成、取消转给键盘监听
 */
public class CBDefaultSecurityKeyboardView extends LinearLayout {
	private final CBSecurityKeyboardListener listener;

	/** 按键盘类型缓存的子键盘 */
	private final SubKeyboardViewBase[] subKeyboards = new SubKeyboardViewBase[3];

	/** 目标控件所在窗口的根视图 */
	private View rootView;

	private final SubKeyboardViewListener subKeyboardViewListener = new SubKeyboardViewListener() {

		@Override
		public void onCancel() {
			listener.onCancel();
		}

		@Override
		public void onInput(char input) {
			listener.onInput(input);
		}

		@Override
		public void onDelete() {
			listener.onDelete();
		}

		@Override
		public void onSwitchKeyboardType(int keyboardType) {
			setKeyboardType(keyboardType);
		}

		@Override
		public void onDone() {
			listener.onDone();
		}
	};

	public CBDefaultSecurityKeyboardView(CBSecurityKeyboardListener listener) {
		super(CBFramework.getApplication());
		this.listener = listener;
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundColor(Color.rgb(0xD1, 0xD5, 0xDB));
	}

	/**
	 * 设置目标控件所在窗口的根视图。子键盘以它为 parent 创建，按键提示的 popup 挂在该窗口上
	 * (popup 不能挂在键盘自己的 popup 上)；根视图变化时重建子键盘。
	 */
	public void setRootView(View rootView) {
		// The same root view keeps the cached sub-keyboards and what they hold.
		if (rootView == this.rootView) {
			return;
		}
		// Each old sub-keyboard releases its resources before it is dropped, so nothing stays tied
		// to the old window.
		release();
		for (int i = 0; i < subKeyboards.length; i++) {
			subKeyboards[i] = null;
		}
		removeAllViews();
		this.rootView = rootView;
	}

	/**
	 * 切换子键盘
	 * 
	 * @param keyboardType 0 字母，1 符号，2 数字，其它按字母
	 */
	public void setKeyboardType(int keyboardType) {
		// Any value other than 1 or 2 maps to the letter keyboard; for example, 5 becomes 0.
		if (keyboardType != 1 && keyboardType != 2) {
			keyboardType = 0;
		}
		SubKeyboardViewBase subKeyboard = subKeyboards[keyboardType];
		if (subKeyboard == null) {
			ViewGroup parent = (ViewGroup) rootView;
			if (keyboardType == 1) {
				subKeyboard = new FullSymbolSubKeyboardView(parent, subKeyboardViewListener);
			} else if (keyboardType == 2) {
				subKeyboard = new SmallNumberSubKeyboardView(parent, subKeyboardViewListener);
			} else {
				subKeyboard = new FullLetterSubKeyboardView(parent, subKeyboardViewListener);
			}
			subKeyboards[keyboardType] = subKeyboard;
		}
		// reinit runs each time a sub-keyboard is shown, so a reused keyboard opens in its initial
		// state; for example, the letter keyboard opens on its lowercase page.
		subKeyboard.reinit();
		removeAllViews();
		addView(subKeyboard.container);
	}

	/** 释放子键盘占用的资源(键盘隐藏时) */
	public void release() {
		for (SubKeyboardViewBase subKeyboard : subKeyboards) {
			if (subKeyboard != null) {
				subKeyboard.release();
			}
		}
	}
}
