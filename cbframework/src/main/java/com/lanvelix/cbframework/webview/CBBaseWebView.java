/*
 * WebView base class whose constructors all install a WebChromeClient. That client shows
 * JavaScript alerts in one reused native dialog and forwards console messages to the optional
 * CBWebViewListener. A subclass that calls setWebChromeClient again replaces this client
 * completely.
 */
package com.lanvelix.cbframework.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.json.JSONObject;

public abstract class CBBaseWebView extends WebView {

	/**
	 * 监听器
	 */
	protected CBWebViewListener listener;

	public CBBaseWebView(Context context) {
		super(context);
		initView();
	}

	public CBBaseWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public CBBaseWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {

		// A single dialog is created per view and reused for every alert. It is not cancelable,
		// because the page's alert returns only when the OK button calls result.confirm().
		final AlertDialog dialog = new AlertDialog.Builder(getContext())
				.setIcon(android.R.drawable.ic_dialog_info).setCancelable(false)
				.create();

		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, JsPromptResult result) {
				return super.onJsPrompt(view, url, message, defaultValue,
						result);
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {

				String title = "提示";
				try {
					// A message that is a JSON object with exactly the two keys title and message
					// is split apart: {"title":"A","message":"B"} shows title A with body B. Plain
					// text, extra keys or a parse failure show the raw message under the default
					// title.
					JSONObject messageObj = new JSONObject(message);
					if (messageObj.length() == 2 && messageObj.has("title")
							&& messageObj.has("message")) {
						title = messageObj.optString("title", title);
						message = messageObj.optString("message", message);
					}
				} catch (Exception e) {
				}

				dialog.setTitle(title);
				dialog.setMessage(message);
				// The button is set again for every alert, so its listener confirms the current
				// JsResult and not an earlier one.
				dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								result.confirm();
							}
						});

				dialog.show();
				// Returning true tells the WebView that the app handles this alert.
				return true;
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				// The listener is optional; messages are dropped when none is set.
				if(listener != null){
					listener.onConsoleMessage(message, lineNumber, sourceID);
				}
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				view.requestFocus();
				super.onProgressChanged(view, progress);
			}
		});
	}

	/**
	 * 设置监听器
	 * 
	 * @param listener
	 */
	public void setWebviewListener(CBWebViewListener listener) {
		this.listener = listener;
	}
}
