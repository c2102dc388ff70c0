/*
 * Delivers page messages through JavaScript prompt dialogs. On each page load it injects a bridge
 * whose sendMessage calls prompt with the command text, and handleJsCommand takes the parsed
 * command with its JsPromptResult.
 */
package com.lanvelix.cbframework.webview.bridge.impl;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.lanvelix.cbframework.log.CBLogger;

import org.json.JSONObject;

public class CBJSBridgePromptImp extends CBJSBridgeBaseImp{
	public CBJSBridgePromptImp(WebView webView,JSBridgeListener listener){
		super(webView,listener);
	}
	@Override
	public boolean handleJsCommand(JSONObject command, JSONObject parameters,Object extra) {
		// Only a prompt-backed call is handled; anything else returns false.
		if(command==null||!(extra instanceof JsPromptResult)) return false;

		JsPromptResult promptResult = (JsPromptResult)extra;
		JSONObject responseObj = handleMessage(command);
		if(responseObj!=null) {
			// The native reply goes back as the prompt's return value.
			promptResult.confirm(responseObj.toString());
		} else {
			return false;
		}
		return true;
	}
	@Override
	public void onPageLoad() {
		super.onPageLoad();

		CBLogger.d("---->injectBridgeCode");
		// Defines the bridge only if the page has none, so a page-supplied WebViewJavascriptBridge
		// object is kept. The prompt default text is always "{}".
		doJs("if(typeof(WebViewJavascriptBridge)!=='object'){WebViewJavascriptBridge="+
				"{sendMessage:function(cmd){var opt={};prompt(cmd,JSON.stringify(opt));"+
				"}}}");
	}
}
