/*
 * Declares the contract and wire vocabulary for messages between native code and a WebView page.
 * Messages are JSON objects whose request and response ids pair them, with a result code for the
 * outcome. Implementations send commands to the page, handle the page's messages and follow a
 * handshake from page load to page ready. A JSBridgeListener hears about handshake readiness or
 * timeout and about each asynchronous command taken from the page.
 */
package com.lanvelix.cbframework.webview.bridge;

import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.taskexecutor.CBTaskListener;

import org.json.JSONObject;

public interface CBJSBridge {
	public static interface JSBridgeListener {
		public void onSyncJsCommand(JSONObject request);
		public void onAsyncJsCommand(JSONObject request,CBTask<JSONObject> task);
		public void onHandshakeTimeout();
		public void onHandshakeReady();
	}
	
	/**
	 * Milliseconds the handshake timer waits after onPageLoad before reporting a timeout.
	 */
	public static final long JSBRIDGE_HANDSHAKE_TIMEOUT = 5000L;
	public static final String JAVASCRIPT_BRIDGE="WebViewJavascriptBridge";
	public static final String JSBF_SEND_MESSAGE="CBUI.Bridge.sendMessage";
	
	/**
	 * Internal keys written into an incoming message once its requestId or responseId has been
	 * read, so later code branches on one type and one id.
	 */
	public static final String ATTR_COMMAND_TYPE="_type_";
	public static final String COMMAND_TYPE_REQUEST="request";
	public static final String COMMAND_TYPE_RESPONSE="response";
	public static final String COMMAND_TYPE_CANCEL="cancel";
	public static final String COMMAND_TYPE_TIMEOUT="timeout";
	public static final String ATTR_COMMAND_ID="_id_";
	
	public static final String ATTR_REQUEST_ID="requestId";
	public static final String ATTR_RESPONSE_ID="responseId";
	public static final String ATTR_URL="url";
	public static final String ATTR_RESULT="result";
	public static final String ATTR_DATA="data";
	public static final String ATTR_TIMEOUT="timeout";
	public static final String ATTR_ERROR_MESSAGE="errmsg";
	public static final String ATTR_CONTINUE="continue";
	public static final String ATTR_BLOCK="waiting";
	
	/**
	 * Result codes written under "result" in every reply sent to the page: success 0, error 1,
	 * timeout -100, cancel -200.
	 */
	public static final int RESULT_SUCCESS=0;
	public static final int RESULT_ERROR=1;
	public static final int RESULT_TIMEOUT=-100;
	public static final int RESULT_CANCEL=-200;
	/**
	 * Used as the task timeout when an outgoing command has no "timeout" field.
	 */
	public static final int JSCOMMAND_DEFAULT_TIMEOUT=200;
	
	public abstract void sendCommand(JSONObject command,CBTaskListener<JSONObject> callback);
	public abstract JSONObject sendCommand(JSONObject command);
	public abstract boolean handleJsCommand(JSONObject command,JSONObject parameters,Object extra);
	public abstract void doJs(String js);
	public void onPageLoad();
	public void onPageReady();
}
