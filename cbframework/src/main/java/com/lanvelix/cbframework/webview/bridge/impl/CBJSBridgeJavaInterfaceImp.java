/*
 * Delivers page messages through an object exposed to JavaScript. The page calls
 * WebViewJavascriptBridge.sendMessage with JSON text, which is parsed and passed to handleMessage.
 */
package com.lanvelix.cbframework.webview.bridge.impl;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.lanvelix.cbframework.log.CBLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class CBJSBridgeJavaInterfaceImp extends CBJSBridgeBaseImp {

	public CBJSBridgeJavaInterfaceImp(WebView webView,JSBridgeListener listener){
		super(webView,listener);
		webView.addJavascriptInterface(new Object() {
			@SuppressWarnings("unused")
			@JavascriptInterface
			public void sendMessage(String commandText) {
				try {
					// Text that is not valid JSON is logged and dropped.
					handleMessage(new JSONObject(commandText));
				} catch(JSONException je) { CBLogger.t(je);}
			}
		},JAVASCRIPT_BRIDGE);
	}
	/**
	 * Messages arrive through the exposed object, so this hook does no work and reports true.
	 */
	@Override
	public boolean handleJsCommand(JSONObject command, JSONObject parameters,
			Object extra) {
		return true;
	}

}
