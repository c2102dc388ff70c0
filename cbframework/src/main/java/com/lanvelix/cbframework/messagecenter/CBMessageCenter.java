/*
 * Routes framework and custom events, built as Android Message objects, to the foreground
 * activity, to the receivers it exposes, and to registered listeners. The riseFrameworkEvent and
 * riseCustomEvent overloads fill a Message and pick a delivery mode. The static main-looper
 * handler then switches on what to dispatchFrameworkEvent or dispatchCustomEvent. Each dispatch
 * first serves the top object from CBTopActivityManager, then its CBEventDispatcher receivers,
 * then the shared listener list, skipping any already served. Framework events are mapped by their
 * arg1 code to a method on a typed listener interface.
 */
package com.lanvelix.cbframework.messagecenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFrameworkListener;
import com.lanvelix.cbframework.CBFrameworkListener.CustomEventListener;
import com.lanvelix.cbframework.CBFrameworkListener.InitResultListener;
import com.lanvelix.cbframework.CBFrameworkListener.MenuEventListener;
import com.lanvelix.cbframework.CBFrameworkListener.NetEventListener;
import com.lanvelix.cbframework.CBFrameworkListener.SessionEventListener;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.taskexecutor.CBTaskExecuteService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Element;

public enum CBMessageCenter {
	/**
	 * The single enum constant gives one process-wide listener list, and every public method is
	 * static and reaches it through INSTANCE.
	 */
	INSTANCE;

	/**
	 * 框架事件
	 */
	public static final int EVENT_DATAPREPARE = 1001;

	public static final int EVENT_HANDSHAKE = 1002;

	public static final int EVENT_MENUUPDATE = 1003;

	public static final int EVENT_RESOURCECHECK = 1004;

	public static final int EVENT_RESOURCEMANIFESTUPDATE = 1005;

	/**
	 * Network event: arg2 carries the new state and reaches NetEventListener.onNetStateChange
	 * unchanged.
	 */
	public static final int EVENT_NETSTATECHANGE = 2001;

	/**
	 * Codes 3001 through 3014, plus 3500, form the session group, and each one is passed unchanged
	 * with msg.obj to SessionEventListener.onSessionEvent.
	 */
	public static final int EVENT_SESSIONRESET = 3001;

	public static final int EVENT_HANDSHAKEREQUIRED = 3002;

	public static final int EVENT_HANDSHAKESTART = 3003;

	public static final int EVENT_HANDSHAKESUCCESS = 3004;

	public static final int EVENT_HANDSHAKEFAILED = 3005;

	public static final int EVENT_LOGINREQUIRED = 3006;

	public static final int EVENT_LOGINSTART = 3007;

	public static final int EVENT_LOGINSUCCESS = 3008;

	public static final int EVENT_LOGINCANCELED = 3009;

	public static final int EVENT_LOGINFAILED = 3010;

	public static final int EVENT_LOGOUTSTART = 3011;

	public static final int EVENT_LOGOUTSUCCESS = 3012;

	public static final int EVENT_LOGOUTFAILED = 3013;

	public static final int EVENT_LOGOUTCANCELED = 3014;

	public static final int EVENT_SESSIONTIMEOUT = 3500;

	/**
	 * Codes 5001 to 5003 go to MenuEventListener, and each has its own payload check in
	 * dispatchToListener.
	 */
	public static final int EVENT_MENUREADY = 5001;

	public static final int EVENT_MENUDATACHANGE = 5002;

	public static final int EVENT_MENUACTION = 5003;

	/**
	 * 事件触发模式，包括
	 * <li>{@link #MODE_MAINTHREAD}</li>
	 * <li>{@link #MODE_CURRENTTHREAD}</li>
	 * <li>{@link #MODE_INTHREADPOOL}</li>
	 */
	public static final int MODE_MAINTHREAD = 0;

	/**
	 * Calls the handler's handleMessage directly, so listeners run synchronously on the caller's
	 * thread before riseEvent returns.
	 */
	public static final int MODE_CURRENTTHREAD = 1;

	/**
	 * Dispatch runs inside a CBTask handed to CBTaskExecuteService, so listeners do not run in the
	 * riseEvent call itself.
	 */
	public static final int MODE_INTHREADPOOL = 2;

	/**
	 * A CopyOnWriteArrayList, so each dispatch loop iterates a snapshot and callbacks may add or
	 * remove listeners without a ConcurrentModificationException.
	 */
	private List<CBFrameworkListener> listeners;

	/**
	 * Bound to the main looper when the class loads, so MODE_MAINTHREAD messages are queued and
	 * handled later on the UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// 1000 is the what value set by riseFrameworkEvent and 100000 the one set by
				// riseCustomEvent; any other what is ignored.
				case 1000:
					INSTANCE.dispatchFrameworkEvent(msg);
					break;
				case 100000:
					INSTANCE.dispatchCustomEvent(msg);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * 添加事件侦听器
	 * @param listener
	 */
	public static void addListener(CBFrameworkListener listener) {
		// Duplicates, judged by equals, are ignored, so a registered listener is notified once per
		// event.
		if (!INSTANCE.listeners.contains(listener)) {
			INSTANCE.listeners.add(listener);
		}
	}

	/**
	 * 删除事件侦听器
	 * @param listener
	 */
	public static void removeListener(CBFrameworkListener listener) {
		// Removing a listener that was never registered does nothing.
		INSTANCE.listeners.remove(listener);
	}

	/**
	 * 构造方法
	 */
	CBMessageCenter() {
		listeners = new CopyOnWriteArrayList<CBFrameworkListener>();
	}

	/**
	 * 派发框架事件
	 * @param msg
	 */
	private void dispatchFrameworkEvent(Message msg) {
		// Records the receivers already served so the registered-listener pass below skips them;
		// contains compares with equals.
		List<Object> dispatched = new ArrayList<Object>();
		// 找到当前Activity，如果监听了事件，则取走
		Object topObject = CBTopActivityManager.getTopObject();
		// The top object is null between onActivityPause and the next onActivityResume, and in
		// that gap only registered listeners are reached.
		if (topObject instanceof CBFrameworkListener) {
			dispatchToListener(topObject, msg);
			dispatched.add(topObject);
		}
		// 如果当前Activity实现了事件派发器，则取出事件接收器
		if (topObject instanceof CBEventDispatcher) {
			Object[] eventReceivers = ((CBEventDispatcher) topObject)
					.getEventReceivers();
			// Every receiver is passed on and marked served whatever its type, because
			// dispatchToListener checks the interfaces itself.
			for (Object receiver : eventReceivers) {
				dispatchToListener(receiver, msg);
				dispatched.add(receiver);
			}
		}
		// 然后派发给注册侦听器，如果已经被派发过了，则不再派发
		for (CBFrameworkListener frameworkListener : INSTANCE.listeners) {
			if (!dispatched.contains(frameworkListener)) {
				dispatchToListener(frameworkListener, msg);
			}
		}
	}

	/**
	 * 执行派发动作,实际事件派发
	 * @param receiver
	 * @param msg 
	 */
	private void dispatchToListener(Object receiver, Message msg) {
		boolean success;
		// arg1 holds the event code, while arg2 and obj carry a payload whose meaning depends on
		// the event group.
		switch (msg.arg1) {
			case EVENT_DATAPREPARE:
			case EVENT_HANDSHAKE:
			case EVENT_MENUUPDATE:
			case EVENT_RESOURCECHECK:
				if (receiver instanceof InitResultListener) {
					// Example: riseFrameworkEvent(EVENT_HANDSHAKE, CBConstant.STATE_DONE) sends
					// arg1 1002 with arg2 STATE_DONE, which leads to onHandshakeResult(true); any
					// other arg2 gives false.
					success = msg.arg2 == CBConstant.STATE_DONE;
					InitResultListener initResultListener = (InitResultListener) receiver;
					switch (msg.arg1) {
						case EVENT_DATAPREPARE:
							initResultListener.onDataPrepareResult(success);
							break;
						case EVENT_HANDSHAKE:
							initResultListener.onHandshakeResult(success);
							break;
						case EVENT_MENUUPDATE:
							initResultListener.onMeunUpdateResult(success);
							break;
						case EVENT_RESOURCECHECK:
							initResultListener.onManifestCheckResult(success);
							break;
						default:
							break;
					}
				}
				break;

			case EVENT_NETSTATECHANGE: // *******************************************************网络事件
				if (receiver instanceof NetEventListener) {
					NetEventListener netEventListener = (NetEventListener) receiver;
					switch (msg.arg1) {
						case EVENT_NETSTATECHANGE:
							netEventListener.onNetStateChange(msg.arg2);
							break;

						default:
							break;
					}
				}
				break;

			case EVENT_SESSIONRESET:// **********************************************************会话event
			case EVENT_HANDSHAKEREQUIRED:
			case EVENT_HANDSHAKESTART:
			case EVENT_HANDSHAKESUCCESS:
			case EVENT_HANDSHAKEFAILED:
			case EVENT_LOGINREQUIRED:
			case EVENT_LOGINSTART:
			case EVENT_LOGINSUCCESS:
			case EVENT_LOGINCANCELED:
			case EVENT_LOGINFAILED:
			case EVENT_LOGOUTSTART:
			case EVENT_LOGOUTSUCCESS:
			case EVENT_LOGOUTFAILED:
			case EVENT_LOGOUTCANCELED:
			case EVENT_SESSIONTIMEOUT:
				if (receiver instanceof SessionEventListener) {
					SessionEventListener sessionEventListener = (SessionEventListener) receiver;
					// The listener receives the raw code and must tell the fifteen session events
					// apart itself; arg2 is not passed on.
					sessionEventListener.onSessionEvent(msg.arg1, msg.obj);
				}
				break;

			case EVENT_MENUREADY:// ***********************************************************菜单event
			case EVENT_MENUDATACHANGE:
			case EVENT_MENUACTION:
				if (receiver instanceof MenuEventListener) {
					MenuEventListener menuEventListener = (MenuEventListener) receiver;
					switch (msg.arg1) {
						case EVENT_MENUREADY:
							// A payload that is not an Element, null included, is dropped without
							// any notice.
							if (msg.obj instanceof Element) {
								menuEventListener.onMenuReady((Element) msg.obj);
							}
							break;
						case EVENT_MENUDATACHANGE:
							// Unlike the other menu events, null is let through here, so listeners
							// must handle a null list.
							if (msg.obj == null || msg.obj instanceof List<?>) {
								menuEventListener
										.onMenuDataChange((List) msg.obj);
							}
							break;
						case EVENT_MENUACTION:
							if (msg.obj instanceof Element) {
								// arg2 carries the action value alongside the menu Element.
								menuEventListener.onMenuAction(msg.arg2,
										(Element) msg.obj);
							}
							break;
						default:
							break;
					}
				}
				break;

			// Unknown codes are ignored rather than raising an error.
			default:
				break;
		}
	}

	/**
	 * 派发自定义事件
	 * @param msg
	 */
	private void dispatchCustomEvent(Message msg) {
		// Follows the same three-stage order as dispatchFrameworkEvent, but only receivers that
		// are CustomEventListener are invoked and recorded.
		List<Object> dispatched = new ArrayList<Object>();
		Object topObject = CBTopActivityManager.getTopObject();
		if (topObject instanceof CustomEventListener) {
			invokeCustomListener((CustomEventListener) topObject, msg);
			dispatched.add(topObject);
		}
		if (topObject instanceof CBEventDispatcher) {
			Object[] eventReceivers = ((CBEventDispatcher) topObject)
					.getEventReceivers();
			for (Object receiver : eventReceivers) {
				if (receiver instanceof CustomEventListener) {
					invokeCustomListener((CustomEventListener) receiver, msg);
					dispatched.add(receiver);
				}
			}
		}
		// A registered listener equal to the top object or to a served receiver is skipped, so
		// each gets the event once.
		for (CBFrameworkListener frameworkListener : listeners) {
			if (frameworkListener instanceof CustomEventListener
					&& !dispatched.contains(frameworkListener)) {
				invokeCustomListener((CustomEventListener) frameworkListener,
						msg);
			}
		}
	}

	/**
	 * 触发自定义事件
	 * @param frameworkListener
	 * @param msg
	 */
	private void invokeCustomListener(
			CustomEventListener frameworkListener, Message msg) {
		// Passes all four Message fields; Message.getData returns an empty Bundle rather than null
		// when no data was set.
		frameworkListener.onCustomEvent(msg.arg1, msg.arg2, msg.getData(),
				msg.obj);
	}

	/**
	 * 通过模式来发送消息，根据发送的模式不同,消息所在的线程也不尽相同
	 * @param msg
	 * @param mode
	 */
	private static void sendByMode(final Message msg, int mode) {
		// An unknown mode falls to default, and the event is then never delivered.
		switch (mode) {
			case MODE_MAINTHREAD:
				// Queued on the main looper, so this returns at once and dispatch happens on a
				// later pass of the loop.
				handler.sendMessage(msg);
				break;
			case MODE_CURRENTTHREAD:
				handler.handleMessage(msg);
				break;
			case MODE_INTHREADPOOL: {
				// msg is final so the anonymous task can use it, and doTask returns true once
				// dispatch has finished.
				CBTask task = new CBTask() {

					public Boolean handle() {
						handler.handleMessage(msg);
						return true;
					}

					@Override
					public Object doTask() {
						return this.handle();
					}
				};
				CBTaskExecuteService.excute(task);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * 触发事件
	 * @param type 事件类型
	 * @param arg1 参数值1
	 * @param arg2 参数值2
	 * @param object 参数对象
	 * @param data 参数数据
	 * @param mode 派发模式
	 */
	public static void riseEvent(final int type, int arg1, int arg2,
			final Object object, final Bundle data, final int mode) {
		// Message.obtain reuses a pooled Message when one is free; the what field chooses
		// framework or custom routing in the handler.
		Message msg = Message.obtain();
		msg.what = type;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		// A null Bundle is accepted here, and custom listeners then get an empty Bundle from
		// getData.
		msg.setData(data);
		msg.obj = object;
		sendByMode(msg, mode);
	}

	/**
	 * 触发框架事件
	 * @param arg1 参数值1
	 * @param arg2 参数值2
	 * @param object 参数对象
	 * @param data 参数数据
	 * @param mode 派发模式
	 */
	public static void riseFrameworkEvent(int arg1, int arg2, Object object,
			Bundle data, int mode) {
		// Example: riseFrameworkEvent(EVENT_NETSTATECHANGE, 1) sets what 1000, arg1 2001, arg2 1
		// and MODE_MAINTHREAD, and later calls onNetStateChange(1) on the UI thread.
		riseEvent(1000, arg1, arg2, object, data, mode);
	}

	/**
	 * 触发框架自定义事件
	 * @param arg1 参数值1
	 * @param arg2 参数值2
	 * @param object 参数对象
	 * @param data 参数数据
	 * @param mode 派发模式
	 */
	public static void riseCustomEvent(int arg1, int arg2, Object object,
			Bundle data, int mode) {
		// Custom codes in arg1 are free-form, because the handler routes on the what value 100000
		// alone.
		riseEvent(100000, arg1, arg2, object, data, mode);
	}

	/**
	 * The short overloads fill a missing obj or data with null, a missing arg2 with -1, and a
	 * missing mode with MODE_MAINTHREAD.
	 */
	public static void riseFrameworkEvent(final int arg1, final int arg2,
			final int mode) {
		riseFrameworkEvent(arg1, arg2, null, null, mode);
	}

	public static void riseFrameworkEvent(final int arg1, final int arg2) {
		riseFrameworkEvent(arg1, arg2, null, null, MODE_MAINTHREAD);
	}

	public static void riseFrameworkEvent(final int arg1, final int arg2,
			Object object) {
		riseFrameworkEvent(arg1, arg2, object, null, MODE_MAINTHREAD);
	}

	public static void riseFrameworkEvent(final int arg1, final int arg2,
			Bundle data) {
		riseFrameworkEvent(arg1, arg2, null, data, MODE_MAINTHREAD);
	}

	/**
	 * Mind the overload order: in (int, int, Object) the second int is arg2, while in (int,
	 * Object, int) the trailing int is the mode.
	 */
	public static void riseFrameworkEvent(final int arg1, final Object object,
			final int mode) {
		riseFrameworkEvent(arg1, -1, object, null, mode);
	}

	public static void riseFrameworkEvent(final int arg1, final Object object) {
		riseFrameworkEvent(arg1, -1, object, null, MODE_MAINTHREAD);
	}

	public static void riseFrameworkEvent(final int arg1, final Bundle data,
			final int mode) {
		riseFrameworkEvent(arg1, -1, null, data, mode);
	}

	public static void riseFrameworkEvent(final int arg1, final Bundle data) {
		riseFrameworkEvent(arg1, -1, null, data, MODE_MAINTHREAD);
	}

	public static void riseFrameworkEvent(final int arg1) {
		riseFrameworkEvent(arg1, -1, null, null, MODE_MAINTHREAD);
	}

	public static void riseCustomEvent(final int arg1, final int arg2,
			final int mode) {
		riseCustomEvent(arg1, arg2, null, null, mode);
	}

	public static void riseCustomEvent(final int arg1, final int arg2) {
		riseCustomEvent(arg1, arg2, null, null, MODE_MAINTHREAD);
	}

	public static void riseCustomEvent(final int arg1, final int arg2,
			Object object) {
		riseCustomEvent(arg1, arg2, object, null, MODE_MAINTHREAD);
	}

	public static void riseCustomEvent(final int arg1, final int arg2,
			Bundle data) {
		riseCustomEvent(arg1, arg2, null, data, MODE_MAINTHREAD);
	}

	public static void riseCustomEvent(final int arg1, final Object object,
			final int mode) {
		riseCustomEvent(arg1, -1, object, null, mode);
	}

	public static void riseCustomEvent(final int arg1, final Object object) {
		riseCustomEvent(arg1, -1, object, null, MODE_MAINTHREAD);
	}

	public static void riseCustomEvent(final int arg1, final Bundle data,
			final int mode) {
		riseCustomEvent(arg1, -1, null, data, mode);
	}

	public static void riseCustomEvent(final int arg1, final Bundle data) {
		riseCustomEvent(arg1, -1, null, data, MODE_MAINTHREAD);
	}

	public static void riseCustomEvent(final int arg1) {
		riseCustomEvent(arg1, -1, null, null, MODE_MAINTHREAD);
	}

	/**
	 * 初始化方法
	 */
	public static void initialization() {
		// Drops every registered listener; the top activity held by CBTopActivityManager is
		// untouched and still receives events.
		INSTANCE.listeners.clear();
	}
}
