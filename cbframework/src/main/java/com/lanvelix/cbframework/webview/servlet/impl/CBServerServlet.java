package com.lanvelix.cbframework.webview.servlet.impl;

import com.lanvelix.cbframework.communication.CBCommunicationHelper;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.security.CBComPackage;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.webview.servlet.CBServletRequest;
import com.lanvelix.cbframework.webview.servlet.CBSingletonServletBase;

import org.json.JSONObject;

/**
 * Sends the request's data as a business request to the request's url and answers with the
 * server's business under "data". The request runs on the task's thread.
 */
public class CBServerServlet extends CBSingletonServletBase {
	@Override
	public boolean handleRequest(CBServletRequest request, CBTask<JSONObject> task) throws Exception {
		CBLogger.d("----->" + request.getUrl());
		CBComPackage receivePackage = CBCommunicationHelper.businessRequest(request.getUrl(), request.getData());
		// businessRequest returns null on any failure.
		if(receivePackage == null){
			task.error(null);
			return true;
		}
		JSONObject response = new JSONObject();
		response.put("data", new JSONObject(new String(receivePackage.getDataPackage().getBusiness())));
		task.success(response);
		return true;
	}
}
