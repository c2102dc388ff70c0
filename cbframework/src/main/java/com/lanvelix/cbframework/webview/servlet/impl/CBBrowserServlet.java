/*
 * Handles browser actions from page script, chosen by the "act" query parameter. Work on the bound
 * web view is posted through CBInvokeLater, so bindJSWebview must run before any such request.
 * Unknown actions return false and are left unanswered. Known actions return true and answer
 * through the task. setTitle and msgbox fail through task.error when the request carries no data.
 */
package com.lanvelix.cbframework.webview.servlet.impl;

import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.util.CBInvokeLater;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.ui.CBDialogManager;
import com.lanvelix.cbframework.webview.CBJSWebView;
import com.lanvelix.cbframework.webview.CBWebView;
import com.lanvelix.cbframework.webview.servlet.CBJSWebviewAware;
import com.lanvelix.cbframework.webview.servlet.CBServlet;
import com.lanvelix.cbframework.webview.servlet.CBServletRequest;
import com.lanvelix.cbframework.webview.servlet.CBSingletonServletBase;

import org.json.JSONException;
import org.json.JSONObject;

public class CBBrowserServlet extends CBSingletonServletBase implements CBJSWebviewAware {
	/**
	 * Set only by bindJSWebview and null before that, yet every posted runnable dereferences it.
	 */
	private CBJSWebView webView;
	@Override
	public boolean handleRequest(final CBServletRequest request, final CBTask<JSONObject> task) throws Exception {
		final String action = request.getParameter("act");
		final JSONObject response = new JSONObject();
		
		CBLogger.d("----->" + action);

		final JSONObject data = request.getData();
		
		if("init".equals(action)){
			CBInvokeLater.post(new Runnable() {
				@Override
				public void run() {
					try {
						response.put("data", webView.getParam());
					} catch (JSONException e) {
						// A failed put is only printed, and the task still succeeds with a
						// response that has no "data".
						e.printStackTrace();
					}
					task.success(response);
				}
			});
			// answered once the data is in
			return true;
		}else if("ready".equals(action)){
			CBInvokeLater.post(new Runnable() {
				@Override
				public void run() {
					webView.getJsBridge().onPageReady();
				}
			});
		}else if("setTitle".equals(action)){
			if(data == null){
				// Reports an error with a null cause and returns early, so no success is sent.
				task.error(null);
				return true;
			}
			CBInvokeLater.post(new Runnable() {
				@Override
				public void run() {
					String title = data.optString("title", "");
					webView.setTitle(title);
				}
			});
		}else if("msgbox".equals(action)){
			if(data == null){
				task.error(null);
				return true;
			}
			String title = data.optString("title", "");
			String message = data.optString("message", "");
			// Called directly on the handling thread, not posted through CBInvokeLater like the
			// other actions.
			CBDialogManager.showMsgDlg(title, message);
		}else if("confirm".equals(action) || "input".equals(action) ){
			// accepted without any client-side action
		}else if("close".equals(action)) {
			CBInvokeLater.post(new Runnable() {
				@Override
				public void run() {
					webView.close();
				}
			});
		}else if ("openUrl".equals(action)){
			// With no data, openUrl does nothing but is still answered with success below.
			if(data != null){
				final String url = data.optString("url", "");
				CBInvokeLater.post(new Runnable() {
					@Override
					public void run() {
						CBWebView parentWebView = (CBWebView)webView.getParent();
						try {
							parentWebView.openUrl(url, data);
						} catch (CBException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}else if("loadUrl".equals(action)){
			// With no data, loadUrl also does nothing and still succeeds.
			if(data != null){
				final String url = data.optString("url", "");
				CBInvokeLater.post(new Runnable() {
					@Override
					public void run() {
						CBWebView parentWebView = (CBWebView)webView.getParent();
						try {
							parentWebView.loadUrl(url, data);
						} catch (CBException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}else{
			return false;
		}
		// This is sent without waiting for the posted runnables; init answers from its own.
		task.success(response);
		return true;
	}

	@Override
	public void bindJSWebview(CBJSWebView webView) {
		this.webView = webView;
		// Binding also points the dialog manager at this web view's context.
		CBDialogManager.bindContext(this.webView.getContext());		
	}

	@Override
	public void cancelRequest(String reqid) {
	}

	@Override
	public void markTimeout(String reqid) {
	}

	@Override
	public CBServlet getInstance() {
		return this;
	}
}
