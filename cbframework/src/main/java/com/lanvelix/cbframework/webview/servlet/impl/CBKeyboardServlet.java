/*
 * Shows and hides the security keyboard for page script. A "show" request keeps its task as
 * pendingTask, and the listener streams events to that task with an optype code: 0 popup, 1 input,
 * 2 delete, 3 done. Every event except popup also carries the current value. Only the done event
 * finishes the task, after which the keyboard and task are cleared. "hide" clears the same state
 * on a posted runnable and then answers its own task.
 */
package com.lanvelix.cbframework.webview.servlet.impl;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.util.CBInvokeLater;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboard;
import com.lanvelix.cbframework.securitykeyboard.CBSecurityKeyboardListener;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.webview.CBJSWebView;
import com.lanvelix.cbframework.webview.servlet.CBJSWebviewAware;
import com.lanvelix.cbframework.webview.servlet.CBServletRequest;
import com.lanvelix.cbframework.webview.servlet.CBSingletonServletBase;

import org.json.JSONObject;

public class CBKeyboardServlet extends CBSingletonServletBase implements CBJSWebviewAware {
	private CBJSWebView webView;
	private CBSecurityKeyboard keyboard;
	/**
	 * Holds the task from the latest "show". A second "show" replaces it, so the earlier task
	 * receives no further events.
	 */
	private CBTask<JSONObject> pendingTask;
	public void hideSecurityKeyboard(){
		if(keyboard != null){
			keyboard.hide();
			keyboard = null;
			// Clearing the task makes any later listener callback return early.
			pendingTask = null;
		}			
	}
	private CBSecurityKeyboardListener keyboardListener = new CBSecurityKeyboardListener() {		
		private void sendResult(int optype, boolean addValue, boolean done){
			if(pendingTask == null){
				return;
			}
			JSONObject response = new JSONObject();
			try {
				JSONObject data = new JSONObject();
				data.put("optype", optype);
				if(addValue)data.put("value", keyboard.getValue());
				response.put("data", data);
		        // The second argument is true only for the done event, so earlier events leave the
		        // task open.
		        pendingTask.success(response, done);
			} catch (Exception e) {
				pendingTask.error(e);
			}			        
		}
		@Override public void onKeyboardPopup() {	sendResult(0, false, false); }
		@Override public void onInput(char c) { sendResult(1, true, false); }
		@Override public void onDelete() {	sendResult(2, true, false); }
		@Override public void onDone() { sendResult(3, true, true); hideSecurityKeyboard(); }
		// Cancel is reported to the page exactly as done, with optype 3.
		@Override public void onCancel() { onDone(); }
	};	
	
	@Override
	public boolean handleRequest(final CBServletRequest request, final CBTask<JSONObject> task) throws Exception {
		final String act = request.getParameter("act");
		final JSONObject response = new JSONObject();
		CBLogger.d("----->" + act);
		if("show".equals(act)){
			// The keyboard is fetched now but shown later on the posted runnable. "show" is not
			// answered here, and its first reply is the popup event.
			keyboard = CBFramework.getSecurityKeyboard();
			pendingTask = task;
			CBInvokeLater.post(new Runnable() {		
				@Override
				public void run() {
					keyboard.show(webView, keyboardListener, null);
				}
			});
		}else if("hide".equals(act)){
			// "hide" is answered once the keyboard is told to hide.
			CBInvokeLater.post(new Runnable() {		
				@Override
				public void run() {
					hideSecurityKeyboard();					
					task.success(response);
				}
			});
		}else{
			// Unknown actions are left to the caller.
			return false;
		}
		
		return true;
	}

	@Override
	public void bindJSWebview(CBJSWebView webView) {
		this.webView = webView;
	}


}
