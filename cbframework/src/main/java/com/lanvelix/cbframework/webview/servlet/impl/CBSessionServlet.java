/*
 * Exposes session state, login and logout to page script. A login request made while logged out is
 * parked as pendingTask, and the framework is asked for a login. The listener registered in the
 * constructor answers the parked task with "1" on login success or "0" on cancel, then clears it.
 * Other handled actions answer at once.
 */
package com.lanvelix.cbframework.webview.servlet.impl;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBFrameworkListener;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.messagecenter.CBMessageCenter;
import com.lanvelix.cbframework.security.CBSessionManager;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.webview.servlet.CBServletRequest;
import com.lanvelix.cbframework.webview.servlet.CBSingletonServletBase;

import org.json.JSONException;
import org.json.JSONObject;

public class CBSessionServlet extends CBSingletonServletBase {
	private CBTask<JSONObject> pendingTask;
	
	public CBSessionServlet(){
		CBMessageCenter.addListener(new CBFrameworkListener.SessionEventListener() {
			@Override
			public void onSessionEvent(int eventId, Object result) {
				// Events with no parked request are ignored. Event ids other than success and
				// cancel leave the task parked.
				if(pendingTask == null){
					return;
				}
				JSONObject response = new JSONObject();				
				try {
					if(eventId == CBMessageCenter.EVENT_LOGINSUCCESS) {
						response.put("data", "1");
						pendingTask.success(response);
						pendingTask = null;
					}else if(eventId == CBMessageCenter.EVENT_LOGINCANCELED) {
						response.put("data", "0");
						pendingTask.success(response);
						pendingTask = null;
					}
				} catch (JSONException e) {
				}
			}
			
		});
		
	}
	@Override
	public boolean handleRequest(CBServletRequest request, CBTask<JSONObject> task) throws Exception {
		final String action = request.getParameter("act");
		final JSONObject response = new JSONObject();
		CBLogger.d("----->" + action);
		if("getSessionState".equals(action)){
			// "0" means logged in and "1" means any other state.
			String state = CBSessionManager.getSessionState() == CBSessionManager.STATE_LOGIN ? "0" : "1";		
			response.put("data", state);
		}else if("login".equals(action)){
			switch (CBFramework.getSessionState()) {
			case CBSessionManager.STATE_UNLOGIN:
				pendingTask = task;
				CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_LOGINREQUIRED);
				return true;
			case CBSessionManager.STATE_LOGINING:
				// A request made while a login is in progress returns true but is neither parked
				// nor answered.
				return true;
			default:
				// An already logged-in session falls through to an immediate empty success.
				break;
			}
		}else if("logout".equals(action)){
			// starts the logout (3011, then 3012 or 3013) and is answered with an empty response
			CBSessionManager.logout();
		}else{
    		// Unknown actions return false without answering the task.
    		return false;
    	}
		task.success(response);
		return true;
	}
}
