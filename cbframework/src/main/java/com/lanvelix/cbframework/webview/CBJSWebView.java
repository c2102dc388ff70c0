/*
 * WebView for template pages, which are loaded as HTML strings against a base URL and exchange
 * JSON commands with native code through a CBJSBridge. When a page starts loading, the wait dialog
 * appears. When it finishes, the bridge is notified through onPageLoad, and the dialog is hidden
 * later by the bridge's handshake-ready or handshake-timeout callback. The loadData variants store
 * the data and param, so reload can replay the last load. Back navigation is first offered to the
 * page as a history_back command; if that command times out, the outer listener's onGoBack runs.
 */
package com.lanvelix.cbframework.webview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.taskexecutor.CBTaskListener;
import com.lanvelix.cbframework.taskexecutor.CBTaskListenerAdapter;
import com.lanvelix.cbframework.ui.CBDialogManager;
import com.lanvelix.cbframework.webview.bridge.CBJSBridge;
import com.lanvelix.cbframework.webview.bridge.impl.CBJSBridgeJavaInterfaceImp;
import com.lanvelix.cbframework.webview.bridge.impl.CBJSBridgePromptImp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * js版webview
 * <P>
 * 
 */
public class CBJSWebView extends CBBaseWebView {

	/**
	 * 调用的base路径
	 */
	private String baseUrl;

	/**
	 * 原始的baseUrl
	 */
	private String originalBaseUrl;

	/**
	 * 多媒体类型
	 */
	private String mimeType;

	/**
	 * 编码格式
	 */
	private String encoding;

	/**
	 * 历史url
	 */
	private String historyUrl;

	/**
	 * The last param given to loadData. It is replayed by reload and returned by getParam.
	 */
	private JSONObject param;

	/**
	 * 标记是否为重加载
	 */
	private boolean reloading;

	/**
	 * 数据
	 */
	private String data;

	/**
	 * JS和Java桥接器
	 */
	private CBJSBridge jsBridge;

	/**
	 * 默认的命令处理监听器
	 */
	private CBTaskListener<JSONObject> defaultCommandListener = new CBTaskListenerAdapter<JSONObject>() {

		@Override
		public void onStart() {
			CBLogger.d("------------------------------->JS Command onStart !!!");
		}

		@Override
		public void onSuccess(JSONObject jsonObject) {
			CBLogger.d("------------------------------->JS Command onSuccess !!!");
		}

		@Override
		public void onTimeout() {
			CBLogger.d("------------------------------->JS Command onTimeout !!!");
		}

		@Override
		public void onCancel() {
			CBLogger.d("------------------------------->JS Command onCancel !!!");
		}

		@Override
		public void onProgress(int percent) {
			CBLogger.d("------------------------------->JS Command onProgress: "
					+ percent);
		}

		@Override
		public void onComplete(int statusCode, JSONObject result) {
			CBLogger.d("------------------------------->JS Command onComplete !!!");
		}
	};

	/**
	 * js桥监听器
	 */
	private CBJSBridge.JSBridgeListener jsBridgeListener = new CBJSBridge.JSBridgeListener() {
		@Override
		public void onSyncJsCommand(JSONObject request) {
			CBLogger.d("onSyncJsCommand:" + request.toString());
		}

		@Override
		public void onAsyncJsCommand(JSONObject request,
				CBTask<JSONObject> jsCommandTask) {
			CBLogger.d("onAsyncJsCommand:" + request.toString());
			// Only requests that carry "waiting":"1" show the dialog; a missing key counts as "0".
			// The command task is passed along, so the task's own cancelability decides whether
			// the user can cancel it, and its completion hides the dialog.
			if ("1".equals(request.optString("waiting", "0"))) {
				CBDialogManager.showWaitDialog("通信中...", jsCommandTask);
			}
		}

		@Override
		public void onHandshakeTimeout() {
			CBLogger.d("onHandshakeTimeout ...");
			CBDialogManager.hideWaitDialog();
			// A handshake timeout hides the loading dialog and shows a short failure toast.
			Toast.makeText(getContext(), "页面加载失败...", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onHandshakeReady() {
			CBLogger.d("onHandshakeReady ...");
			CBDialogManager.hideWaitDialog();
		}
	};

	@SuppressWarnings("deprecation")
	public CBJSWebView(Context context, String baseUrl, String mimeType,
			String encoding, String historyUrl) {
		super(context);
		// originalBaseUrl keeps the root, because loadData(url, data, param) rewrites baseUrl from
		// it on every call.
		this.baseUrl = baseUrl;
		this.originalBaseUrl = baseUrl;
		this.mimeType = mimeType;
		this.encoding = encoding;
		this.historyUrl = historyUrl;
		String userAgent = getSettings().getUserAgentString();
		// Appends " CBClient" to the default user agent, so every request from this view carries
		// that token.
		getSettings().setUserAgentString(userAgent + " CBClient");
		initView();
	}

	/**
	 * This constructor leaves baseUrl, mimeType and encoding null, so reload does nothing until a
	 * base URL exists.
	 */
	public CBJSWebView(Context context) {
		super(context);
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		CBDialogManager.bindContext(getContext());
		setBackgroundColor(Color.TRANSPARENT);
		// The bridge is created before the clients because both the page-finished callback and the
		// prompt handler call it.
		jsBridge = new CBJSBridgeJavaInterfaceImp(this, jsBridgeListener);
		// 设置客户端
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				jsBridge.onPageLoad();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// No task is passed, so this wait dialog cannot be cancelled by the user.
				CBDialogManager.showWaitDialog("正在加载...");
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				resend.sendToTarget();
			}
		});

		// The prompt channel is installed only when the bridge is a CBJSBridgePromptImp. Otherwise
		// the chrome client from the base class stays in place.
		if (jsBridge instanceof CBJSBridgePromptImp) {
			setWebChromeClient(new WebChromeClient() {
				@Override
				public boolean onJsPrompt(WebView view, String url,
						String message, String defaultValue,
						JsPromptResult result) {
					try {
						// Both message and defaultValue must parse as JSON. A parse error or any
						// exception from the bridge falls back to the default prompt handling.
						JSONObject messageObject = new JSONObject(message);
						JSONObject defaultValueObject = new JSONObject(
								defaultValue);
						return jsBridge.handleJsCommand(messageObject,
								defaultValueObject, result);
					} catch (Exception e) {
						CBLogger.t(e);
						return super.onJsPrompt(view, url, message,
								defaultValue, result);
					}
				}
			});
		}
	}

	public void sendCommand(JSONObject command,
			CBTaskListener<JSONObject> jsCommandListener) {
		jsBridge.sendCommand(command, jsCommandListener);
	}

	public void sendCommand(JSONObject command) {
		sendCommand(command, defaultCommandListener);
	}

	@Override
	public void reload() {
		// WebView's own reload is not called; the stored data is replayed only when a base URL
		// exists.
		if (baseUrl != null) {
			// While the flag is set, loadData keeps the stored data instead of taking its
			// argument.
			reloading = true;
			reloadData();
			reloading = false;
		}
	}

	public void loadData(String data, String mimeType, String encoding) {
		loadData(data, null, mimeType, encoding);
	}

	public void loadData(String data, JSONObject param, String mimeType,
			String encoding) {
		if (!reloading) {
			this.data = data;
		}
		this.param = param;
		loadDataWithBaseURL(baseUrl, this.data, mimeType, encoding, historyUrl);
	}

	private void reloadData() {
		loadData(data, param, mimeType, encoding);
	}

	public void loadData(String data, JSONObject param) {
		// Resets to the root, undoing any directory that an earlier loadData(url, ...) appended.
		baseUrl = originalBaseUrl;
		loadData(data, param, mimeType, encoding);
	}

	public void loadData(String url, String data, JSONObject param) {
		// The base URL becomes the root plus the URL's directory. For "a/b/page.html", lastIndexOf
		// gives 3 and the hierarchy is "a/b/". "page.html" or a null url gives "", which leaves
		// the root.
		int hierarchyIndex = url == null ? -1 : url.lastIndexOf("/");
		String hierarchy = hierarchyIndex == -1 ? "" : url.substring(0,
				hierarchyIndex + 1);
		baseUrl = originalBaseUrl + hierarchy;
		loadData(data, param, mimeType, encoding);
	}

	@Override
	public void goBack() {
		// The page is asked to go back first. Only when the command times out is the view closed
		// through listener.onGoBack, so a listener must already be set.
		JSONObject command = new JSONObject();
		try {
			command.put("url", "fun:history_back");
			sendCommand(command, new CBTaskListenerAdapter<JSONObject>() {
				@Override
				public void onTimeout() {
					listener.onGoBack();
				}
			});
		} catch (JSONException e) {
			CBLogger.t(e);
		}
	}

	public void close() {
		// The listener is dereferenced without a null check, so setWebviewListener must be called
		// first.
		listener.onGoBack();
	}

	public void setTitle(String title) {
		listener.onSetTitle(title);
	}

	public JSONObject getParam() {
		return param;
	}

	public CBJSBridge getJsBridge() {
		return jsBridge;
	}

}
