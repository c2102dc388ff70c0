/*
 * Hides the soft keyboard for a view's window, and stops an EditText from opening the keyboard
 * when it gains focus.
 */
package com.lanvelix.cbframework.common.util;

import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 系统软键盘控制
 */
public class CBSoftInputMethodUtil {

	/**
	 * 隐藏view所在窗口的系统软键盘
	 */
	public static void hideSoftInputMethod(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The window token comes from the view, so the view must be attached to a window for the
		// hide to apply.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * 输入框获得焦点时不再弹出系统软键盘
	 */
	public static void disabelSoftInputMethod(EditText editText) {
		// From Lollipop on, only the show-on-focus behaviour is turned off. Older versions instead
		// set the TYPE_NULL input type, which replaces the field's previous input type.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			editText.setShowSoftInputOnFocus(false);
		} else {
			editText.setInputType(InputType.TYPE_NULL);
		}
	}
}
