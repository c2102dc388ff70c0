/*
 * Keeps one Button per character position, and retags and redecorates every key on a page change.
 * The key count comes from pages[0], so every page must be at least that long.
 */
package com.lanvelix.cbframework.securitykeyboard.impl;

import android.widget.Button;

/**
 * 一组字符按键，可在多页字符表之间切换。
 * 每页字符表的第i个字符对应第i个按键，按键的tag为其当前字符。
 */
public class KeyList {
	private final String[] pages;
	private final ViewDecorator decorator;
	private final Button[] keys;
	private int page;

	/** 使用带按键提示的装饰器 */
	public KeyList(SubKeyboardViewBase owner, String[] pages) {
		this(owner, pages, new TipButtonDecorator(owner.parent));
	}

	public KeyList(SubKeyboardViewBase owner, String[] pages, ViewDecorator decorator) {
		this.pages = pages;
		this.decorator = decorator;
		keys = new Button[pages[0].length()];
		for (int i = 0; i < keys.length; i++) {
			// 0 (KEYCODE_UNKNOWN)：字符键，输入其tag
			keys[i] = owner.createKey(0);
		}
		setPage(0);
	}

	/** 按索引取得按键 */
	public Button getKey(int idx) {
		return keys[idx];
	}

	/** 切换到下一页 */
	public void switchPage() {
		// Cycles through the pages; with two pages, page 1 goes to (1+1)%2 = 0.
		setPage((page + 1) % pages.length);
	}

	/** 切换到指定页 */
	public void setPage(int page) {
		this.page = page;
		for (int i = 0; i < keys.length; i++) {
			keys[i].setTag(String.valueOf(pages[page].charAt(i)));
			decorator.decorate(keys[i]);
		}
	}

	public void release() {
		decorator.release();
	}
}
