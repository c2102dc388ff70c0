package com.lanvelix.cbframework.webview.servlet.impl;

import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.storage.CBStorageManager;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.webview.servlet.CBServletRequest;
import com.lanvelix.cbframework.webview.servlet.CBSingletonServletBase;

import org.json.JSONObject;

/**
 * Reads and writes CBStorageManager data; "key" and "value" come in the request's data, and "get"
 * answers the value under "data".
 */
public class CBStorageServlet extends CBSingletonServletBase {
	@Override
	public boolean handleRequest(CBServletRequest request, CBTask<JSONObject> task) throws Exception {
		final String action = request.getParameter("act");
		final JSONObject response = new JSONObject();
		CBLogger.d("----->" + action);
		final JSONObject data = request.getData();
		if("get".equals(action) || "put".equals(action) || "remove".equals(action)){
			// Missing data fails the task but still counts as handled.
			if(data == null){
				task.error(null);
				return true;
			}
			String key = data.optString("key");
			if("get".equals(action)){
				// A missing value leaves "data" out of the answer.
				response.put("data", CBStorageManager.get(key));
			}else if("put".equals(action)){
				// put returns null when no storage is configured for the key or it refuses the value.
				if(CBStorageManager.INSTANCE.put(key, data.opt("value")) == null){
					task.error(null);
					return true;
				}
			}else{
				CBStorageManager.remove(key);
			}
		}else if("commit".equals(action)){
			if(!CBStorageManager.commit()){
				task.error(null);
				return true;
			}
		}else{
			// Unknown actions leave the task untouched.
			return false;
		}
		task.success(response);
		return true;
	}
}
