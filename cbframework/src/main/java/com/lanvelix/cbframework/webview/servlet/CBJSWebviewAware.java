package com.lanvelix.cbframework.webview.servlet;

import com.lanvelix.cbframework.webview.CBJSWebView;

/**
 * Servlets implementing this are bound to the web view whose page sent the request, before the
 * request is handled.
 */
public interface CBJSWebviewAware {
	public void bindJSWebview(CBJSWebView webView);
}
