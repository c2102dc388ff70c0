package com.lanvelix.cbframework;

import static org.junit.Assert.fail;

import android.os.Bundle;

import com.lanvelix.cbframework.common.util.CBJSONBusinessUtil;
import com.lanvelix.cbframework.example.ExampleApplication;
import com.lanvelix.cbframework.stubserver.CBStubServer;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Element;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helpers: the server stand-in, the framework started as a host app starts it, and the
 * events it raises.
 */
public final class CBTestSupport {

	private CBTestSupport() {
	}

	/** Starts the server stand-in once per class loader. */
	public static void startServer() throws Exception {
		CBStubServer.start();
	}

	/** Starts the framework on the test application and records its events from then on. */
	public static Events initFramework() {
		CBFramework.initialization(RuntimeEnvironment.getApplication());
		Events events = new Events();
		CBFramework.addListener(events);
		return events;
	}

	/** Starts the framework against the stand-in and waits until the init has ended. */
	public static Events initFrameworkOnline() throws Exception {
		startServer();
		Events events = initFramework();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return CBFramework.getInitState() != CBConstant.STATE_DOING && events.has(1004);
			}
		});
		return events;
	}

	/** Sets the business forms the server writes, as the example host app does before the framework starts. */
	public static void businessForms() {
		CBJSONBusinessUtil.INSTANCE.setJSONBusinessProvider(new ExampleApplication.BusinessForms());
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("condition not reached");
	}

	/** Every framework and custom event, in order: the event id, its result and its object. */
	public static class Events implements CBFrameworkListener.InitResultListener, CBFrameworkListener.SessionEventListener,
			CBFrameworkListener.MenuEventListener, CBFrameworkListener.NetEventListener, CBFrameworkListener.CustomEventListener {
		public final List<Integer> ids = new CopyOnWriteArrayList<Integer>();
		public final List<Object> results = new CopyOnWriteArrayList<Object>();

		public boolean has(int id) {
			return ids.contains(id);
		}

		public Object result(int id) {
			return results.get(ids.lastIndexOf(id));
		}

		public void waitFor(final int id) throws Exception {
			CBTestSupport.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return has(id);
				}
			});
		}

		private void add(int id, Object result) {
			ids.add(id);
			results.add(result == null ? "" : result);
		}

		@Override
		public void onDataPrepareResult(boolean success) {
			add(1001, success);
		}

		@Override
		public void onHandshakeResult(boolean success) {
			add(1002, success);
		}

		@Override
		public void onManifestCheckResult(boolean success) {
			add(1004, success);
		}

		@Override
		public void onMeunUpdateResult(boolean success) {
			add(1003, success);
		}

		@Override
		public void onSessionEvent(int sessionEvent, Object result) {
			add(sessionEvent, result);
		}

		@Override
		public void onMenuReady(Element menuRoot) {
			add(5001, menuRoot);
		}

		@Override
		public void onMenuDataChange(List<Element> updatedNodes) {
			add(5002, updatedNodes);
		}

		@Override
		public void onMenuAction(int action, Element menuNode) {
			add(5003, menuNode);
		}

		@Override
		public void onNetStateChange(int state) {
			add(2001, state);
		}

		@Override
		public void onCustomEvent(int action, int result, Bundle data, Object object) {
			add(action, object);
		}
	}
}
