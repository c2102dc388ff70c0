/*
 * Callbacks through which a web view reports a new page title, a back navigation and console
 * output with its source line and file.
 */
package com.lanvelix.cbframework.webview;

public interface CBWebViewListener {
	public void onSetTitle(String title);
	public void onGoBack();
	public void onConsoleMessage(String message,int lineNumber,String sourceID);
}
