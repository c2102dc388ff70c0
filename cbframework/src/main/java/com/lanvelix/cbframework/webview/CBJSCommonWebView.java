/*
 * WebView with JavaScript and DOM storage enabled and a transparent background. It keeps link
 * navigation inside itself and shows the shared wait dialog while a page loads. It answers page
 * alert, confirm, prompt and geolocation requests with native dialogs, and each of these always
 * ends in a confirm, cancel or invoke call. The page calls native code through an object
 * registered as WebViewJavascriptBridge, and native code calls the page through doCallback.
 */
package com.lanvelix.cbframework.webview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.lanvelix.cbframework.common.util.CBInvokeLater;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.ui.CBDialogManager;

/**
 * 通用无JS版本WebView（JS和WebView的交互可以使用JavascriptInterface注解）
 * 
 * 
 */
public class CBJSCommonWebView extends CBBaseWebView {

	/**
	 * The base constructor has already installed its chrome client. The initView here then
	 * replaces it with the one set below, so the base class's alert dialog is not used by this
	 * class.
	 */
	public CBJSCommonWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public CBJSCommonWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public CBJSCommonWebView(Context context) {
		super(context);
		initView();
	}

	/**
	 * The back key cancels a page dialog, so the page's script goes on.
	 */
	private static void cancelOnBack(AlertDialog.Builder builder, final JsResult result) {
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				// For alert and confirm, cancel makes the JavaScript call return (confirm returns
				// false). For a prompt it makes the call return null.
				result.cancel();
			}
		});
	}

	private void initView() {
		// 启用Dom Storage API
		getSettings().setDomStorageEnabled(true);
		// 启用Javascript
		getSettings().setJavaScriptEnabled(true);
		// 透明背景(透过WebView可以看得见底层背景对象)
		setBackgroundColor(Color.TRANSPARENT);
		// 设置客户端
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL in this view and returning true keeps navigation inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Pairs with the showWaitDialog call in onPageStarted, so the dialog is visible
				// for the whole load.
				CBDialogManager.hideWaitDialog();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Whether the back key can close this dialog is decided by the passed task's
				// isCancelable, as CBDialogManager.showWaitDialog reads it.
				CBDialogManager.showWaitDialog("加载中...",
						CBTask.NULL_CANCELABLE_TASK);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				// Resends the form data automatically instead of asking the user.
				resend.sendToTarget();
			}
		});

		// Must run before any page loads, or the show and hide calls in the client above return
		// without doing anything.
		CBDialogManager.bindContext(getContext());
		// 设置ChromeClient
		setWebChromeClient(new WebChromeClient() {

			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				builder.setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						});
				cancelOnBack(builder, result);
				// Returning true hands the JsResult to this dialog. The page's script stays
				// blocked until OK confirms it or the back key cancels it.
				builder.create().show();
				return true;
			}

			// OK confirms, so the page's confirm() returns true. The neutral button or the back
			// key cancels it, so confirm() returns false.
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				builder.setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm();
							}
						}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.cancel();
							}
						});
				cancelOnBack(builder, result);
				builder.create().show();
				return true;
			}

			@Override
			public boolean onJsPrompt(WebView view, String url, String message,
					String defaultValue, final JsPromptResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						view.getContext());
				builder.setMessage(message);
				// A single-line field is pre-filled with the page's default value. OK returns its
				// current text as the prompt's result, and cancel makes the prompt return null.
				final EditText input = new EditText(view.getContext());
				input.setSingleLine();
				input.setText(defaultValue);
				builder.setView(input)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.confirm(input.getText().toString());
							}
						}).setNeutralButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								result.cancel();
							}
						});
				cancelOnBack(builder, result);
				builder.create().show();
				return true;
			}

			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
				// the user decides whether the page may have the location
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setMessage(origin + " 请求使用您的位置")
						.setPositiveButton("允许", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The third argument, false, means the choice is not remembered,
								// so the page's next request prompts again.
								callback.invoke(origin, true, false);
							}
						}).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								callback.invoke(origin, false, false);
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing with the back key counts as a denial, so the callback is
						// answered in every case.
						callback.invoke(origin, false, false);
					}
				});
				builder.create().show();
			}

		});
	}

	/**
	 * 为本地web提供js向native发送消息能力
	 * 
	 * @param interfaceObj
	 *            以WebViewJavascriptBridge为名注册到页面的接口对象
	 */
	public void addJavascriptInterface(Object interfaceObj) {
		// The page reaches this object as window.WebViewJavascriptBridge.
		addJavascriptInterface(interfaceObj, "WebViewJavascriptBridge");
	}

	/**
	 * 向js传递数据
	 * 
	 * @param key
	 *            脚本函数key
	 * @param param
	 *            参数
	 */
	public void doCallback(final String key, String param) {
		// 转义参数，防止其跳出单引号字符串
		String safeParam = param == null ? null : param.replace("\\", "\\\\")
				.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
		// Backslashes are escaped first so that the backslashes added for quotes are not doubled.
		// Example: key cb with param it's gives javascript:cb('it\'s'). A null param is formatted
		// as the text null, giving javascript:cb('null').
		final String script = String.format("javascript:%s('%s')", key, safeParam);
		CBInvokeLater.post(new Runnable() {

			@Override
			public void run() {
				loadUrl(script);
			}
		});
	}

}
