/*
 * Carries the two-way message protocol between native code and a WebView page. Page messages enter
 * handleMessage: a reply resolves the matching entry in pendingTasks, and a request is routed to a
 * servlet run as a task whose outcomes are written back to the page through dispatchToJs and doJs.
 * Native commands go out through sendCommand only after onPageLoad has started the handshake and
 * onPageReady has completed it. HandshakeTimer reports to the listener either readiness or a
 * timeout, never both. Subclasses decide how the page's messages reach handleMessage.
 */
package com.lanvelix.cbframework.webview.bridge.impl;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.lanvelix.cbframework.common.exception.CBParseException;
import com.lanvelix.cbframework.common.util.CBInvokeLater;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.taskexecutor.CBTaskExecuteService;
import com.lanvelix.cbframework.taskexecutor.CBTaskListener;
import com.lanvelix.cbframework.taskexecutor.CBTaskListenerAdapter;
import com.lanvelix.cbframework.webview.CBJSWebView;
import com.lanvelix.cbframework.webview.bridge.CBJSBridge;
import com.lanvelix.cbframework.webview.servlet.CBJSWebviewAware;
import com.lanvelix.cbframework.webview.servlet.CBServlet;
import com.lanvelix.cbframework.webview.servlet.CBServletManager;
import com.lanvelix.cbframework.webview.servlet.CBServletRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CBJSBridgeBaseImp implements CBJSBridge{
	private WebView webView;
	private JSBridgeListener listener;
	/**
	 * Outgoing commands waiting for a page reply, keyed by the requestId stamped into each
	 * command; synchronized because entries are added, removed on completion and looked up from
	 * different callbacks.
	 */
	private Map<String,CBTask<JSONObject>> pendingTasks = Collections.synchronizedMap(new HashMap<String,CBTask<JSONObject>>());
	/**
	 * True only between onPageReady and the next onPageLoad; while false, sendCommand reports a
	 * timeout instead of sending.
	 */
	private boolean pageReady;
	private Handler handler = new Handler(Looper.getMainLooper());
	private HandshakeTimer handshakeTimer;
	
	private class HandshakeTimer {
		/**
		 * Encodes the timer state for timeoutTask: 5000 while running, 0 once ready, -1 once
		 * cancelled.
		 */
		private long timeoutMillis;
		/**
		 * Makes only the first of timeout, ready or cancel take effect; later runs of timeoutTask
		 * do nothing.
		 */
		private boolean handled=false;
		
		public void start() {                                                //开始计时器
			timeoutMillis=JSBRIDGE_HANDSHAKE_TIMEOUT;
			handler.postDelayed(timeoutTask,timeoutMillis);
		}
		
		public void signalReady() {                                            //握手完成
			timeoutMillis=0L;
			timeoutTask.run();
		}
		
		public void cancel() {                                               //取消计时器
			timeoutMillis=-1L;
			timeoutTask.run();
		}
		
		/**
		 * Example: signalReady after 2 s sets 0, so this run marks handled, removes the pending 5
		 * s post and calls onHandshakeReady. If the 5 s post fires first, handled is already true
		 * and a later signalReady is ignored.
		 */
		private Runnable timeoutTask=new Runnable() {                         //处理计时器  timeoutTask通过handler.postDelayed调用
			public void run() {
				if(!handled) {
					handled=true;
					if(timeoutMillis==0L) {                                   //0完成
						handler.removeCallbacks(this);                        //在handler里面删除timeoutTask对象
						listener.onHandshakeReady();
					} else if(timeoutMillis==-1L)  {                          //-1取消
						handler.removeCallbacks(this);                        //在handler里面删除timeoutTask对象
					} else {
						listener.onHandshakeTimeout();
					}
				}
			}
		};
	}
	
	public CBJSBridgeBaseImp(WebView webView,JSBridgeListener listener) {
		// JavaScript must be on for the javascript: URLs loaded by doJs to run.
		webView.getSettings().setJavaScriptEnabled(true);
		this.webView=webView;
		this.listener=listener;
	}
	
	/**
	 * Outgoing native-to-page command whose reply is matched by its random requestId through
	 * pendingTasks.
	 */
	private class JsCommandTask extends CBTask {
		private JSONObject command;
		private String requestId;
		
		public JsCommandTask(CBTaskListener<JSONObject> listener, JSONObject command) {
			this.command=command;
			this.requestId=UUID.randomUUID().toString();
			
			// Registered before init; the completion listener below drops the entry whatever the
			// result code, so resolved or failed commands don't linger.
			pendingTasks.put(requestId,this);
			addTaskListener(new CBTaskListenerAdapter() {
				public void removePending(int resultCode,JSONObject data) {
					pendingTasks.remove(requestId);
				}
				
				@Override
				public void onComplete(int resultCode,Object data) {
					removePending(resultCode,(JSONObject)data);
				}
			});
			
			// Task timeout comes from the command's own "timeout" field, falling back to 200.
			init(listener,command.optInt(ATTR_TIMEOUT,JSCOMMAND_DEFAULT_TIMEOUT),
					"default");
		}
		/**
		 * Stamps the requestId into the command so the page's reply can carry it back as
		 * responseId, then sends it.
		 */
		public JSONObject notifyStart() {
			try {
				command.put(ATTR_REQUEST_ID,requestId);
				dispatchToJs(command);
			} catch (JSONException je) {CBLogger.t(je);}
			return null;
		}
		@Override
		public Object doTask() {
			return notifyStart();
		}
	}
	/**
	 * Normalises the page message, then acts on its type. Every path here returns null.
	 */
	protected JSONObject handleMessage(JSONObject message) {
		if(listener==null || message==null) return null;
		
		try {
			// Example: {"responseId":"a1","result":0} becomes
			// {"result":0,"_type_":"response","_id_":"a1"}. A message with neither id gets no _id_
			// (org.json drops keys put with null), so no branch below runs.
			String responseId=(String)message.remove(ATTR_RESPONSE_ID);
					if(responseId!=null) {
						message.put(ATTR_COMMAND_TYPE,COMMAND_TYPE_RESPONSE);
						message.put(ATTR_COMMAND_ID,responseId);
					} else {
						String requestId=(String)message.remove(ATTR_REQUEST_ID);
								message.put(ATTR_COMMAND_TYPE, COMMAND_TYPE_REQUEST);
								message.put(ATTR_COMMAND_ID,requestId);
					}

					String type=message.optString(ATTR_COMMAND_TYPE,null);
					final String commandId=message.optString(ATTR_COMMAND_ID,null);
					if(commandId!=null && COMMAND_TYPE_REQUEST.equals(type)) {
						boolean sync=message.optBoolean("sync",false);
						if(sync) {
							return null;
						} else {
							// Turns each task outcome into a reply to the page; error, timeout and
							// cancel send an empty object carrying only their result code.
							CBTaskListener<JSONObject> resultListener=new CBTaskListenerAdapter() {

								public void handleSuccess(JSONObject data) {
									sendResult(RESULT_SUCCESS,data);
								}

								@Override
								public void onError(Exception e) {
									sendResult(RESULT_ERROR,new JSONObject());
								}

								@Override
								public void onTimeout() {
									sendResult(RESULT_TIMEOUT,new JSONObject());
								}

								@Override
								public void onCancel() {
									sendResult(RESULT_CANCEL,new JSONObject());
								}

								// Example: servlet data {"x":1} reaches the page as
								// {"x":1,"result":0,"responseId":"<commandId>"}.
								private void sendResult(int result, JSONObject data) {
									try {
										data.put(ATTR_RESULT,result);
										data.put(ATTR_RESPONSE_ID,commandId);
									} catch(JSONException je) {}
									dispatchToJs(data);
								}

								@Override
								public void onSuccess(Object result) {
									handleSuccess((JSONObject)result);
								}
							};
							try {
								final CBServletRequest request = new CBServletRequest(message);
								final CBServlet servlet;
								String scheme=request.getScheme();

								// A "client" URL picks a servlet by its path; an http or https URL
								// always goes to the "server.do" servlet; any other scheme fails
								// at once with an error reply.
								if("client".equals(scheme)) {
									servlet=CBServletManager.getServlet(request.getPath());
								} else if("https".equals(scheme)||"http".equals(scheme)) {
									servlet=CBServletManager.getServlet("server.do");
								} else {
									resultListener.onError(null);
									return null;
								}

								if(servlet==null||servlet.getInstance()==null) {
									resultListener.onError(null);
									return null;
								}

								final CBServlet servletInstance = servlet.getInstance();
								if(servlet instanceof CBJSWebviewAware) {
									((CBJSWebviewAware)servlet).bindJSWebview((CBJSWebView)webView);
								}

								// Runs the request on the servlet instance; a false return or a
								// thrown exception becomes an error reply.
								CBTask<JSONObject> task = new CBTask<JSONObject>(resultListener) {
									@Override
									public JSONObject doTask() {
										return doRequest();
									}

									public JSONObject doRequest() {
										try {
											if(!servletInstance.handleRequest(request,this)) {
												error(null);
											}
										} catch (Exception e) {
											error(e);
										}
										return null;
									}
									@Override
									public void timeout() {
										// The servlet is told before the base timeout and cancel
										// run, so it can stop work for this request id.
										servletInstance.markTimeout(request.getId());
										super.timeout();
									}

									@Override
									public void cancel() {
										servletInstance.cancelRequest(request.getId());
										super.cancel();
									}

									@Override
									public void success(JSONObject data, boolean completed) {
										successOrContinue(data,completed);
									}

									// Partial results (completed false) are tagged "continue":
									// true so the page can tell them from the final reply.
									public void successOrContinue(JSONObject data, boolean completed) {
										if(!completed) {
											try { data.put(ATTR_CONTINUE, true);} catch (JSONException je){}
										}
										super.success(data,completed);
									}
								};
								// The task is submitted before the listener hears of it, so the
								// listener receives a task that is already queued.
								CBTaskExecuteService.excute("default", task);
								listener.onAsyncJsCommand(message,task);
							} catch (CBParseException pe) {
								resultListener.onError(pe);
							}
						}
					} else if(commandId!=null&&COMMAND_TYPE_RESPONSE.equals(type)) {
						// Replies whose id matches no pending command are ignored.
						CBTask<JSONObject> task = pendingTasks.get(commandId);
						if(task==null) return null;
						task.success(message);
					} else if(commandId!=null&&COMMAND_TYPE_CANCEL.equals(type)) {
						
					} else if(commandId!=null&&COMMAND_TYPE_TIMEOUT.equals(type)) {
						
					}
		} catch(JSONException je) {
			
		}
		return null;
	}

	@Override
	public void doJs(final String js) {
		CBInvokeLater.post(new Runnable() {
			public void run() {
				webView.loadUrl(String.format("javascript:%s",js));
			}
		});
	}
	/**
	 * Calls the page's CBUI.Bridge.sendMessage with the JSON as a quoted string. Backslashes are
	 * doubled before quotes are escaped; the other order would double the backslash added for each
	 * quote. Example: it's becomes it\'s.
	 */
	private void dispatchToJs(JSONObject data) {   //这里是把客户端的数据反馈到html
		// escape for the single-quoted JS string literal
		String escaped=data.toString().replace("\\","\\\\").replace("'","\\'");
		doJs(String.format("%s('%s')",JSBF_SEND_MESSAGE,escaped));
	}

	@Override
	public void sendCommand(JSONObject command, CBTaskListener<JSONObject> callback) {   //这里面包含JsCommandTask 继承自CBTask
		// Before the handshake completes, the callback gets onTimeout at once and nothing is sent.
		if(pageReady) {
			new JsCommandTask(callback,command);           //初始化一个对象
		} else {
			callback.onTimeout();
		}
	}

	@Override
	public JSONObject sendCommand(JSONObject command) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void onPageLoad() {
		pageReady=false;
		// Cancelling the old page's timer removes its pending post silently, so a stale timeout
		// can't fire for the new page.
		if(handshakeTimer!=null) handshakeTimer.cancel();
		handshakeTimer=new HandshakeTimer();
		handshakeTimer.start();
	}

	@Override
	public void onPageReady() {
		// The timer is signalled before pageReady is set.
		handshakeTimer.signalReady();
		pageReady=true;
	}

	
}
