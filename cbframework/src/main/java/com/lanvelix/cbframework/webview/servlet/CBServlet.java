/*
 * Declares the contract for request handlers: handleRequest answers through the task, while
 * cancelRequest and markTimeout act on a request id.
 */
package com.lanvelix.cbframework.webview.servlet;

import com.lanvelix.cbframework.taskexecutor.CBTask;

import org.json.JSONObject;

public interface CBServlet {
	public boolean handleRequest(CBServletRequest request, CBTask<JSONObject> task) throws Exception;
	public void cancelRequest(String id);
	public void markTimeout(String id);
	public CBServlet getInstance();
}
