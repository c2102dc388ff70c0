/*
 * Demo activity that registers with CBFramework for init, menu and session events, records each
 * event id and prints it. When the menus are ready it runs the home menu's default action. Each
 * menu change reads the home template's update state, and when it reaches "d" the template is
 * opened once. A web view menu action opens the part of the menu's url after '|' in the activity's
 * CBWebView. Sign-in reads the password field's tag and logs in on a new thread.
 */
package com.lanvelix.cbframework.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBFrameworkListener;
import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.menu.CBMenuActionProcessor;
import com.lanvelix.cbframework.menu.CBMenuManager;
import com.lanvelix.cbframework.messagecenter.CBTopActivityManager;
import com.lanvelix.cbframework.security.CBSessionManager;
import com.lanvelix.cbframework.webview.CBWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dom4j.Element;
import org.json.JSONObject;

/** A secure password field, a sign-in button and a web view for the demo template; prints the events it hears. */
public class ExampleActivity extends Activity implements CBFrameworkListener.InitResultListener,
		CBFrameworkListener.MenuEventListener, CBFrameworkListener.SessionEventListener {

	/**
	 * Public and copy-on-write, so outside code can iterate it while callbacks append.
	 */
	public final List<Integer> events = new CopyOnWriteArrayList<Integer>();
	/**
	 * Keeps later 5002 events from opening the template again.
	 */
	private boolean templateOpened;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example_activity);
		CBFramework.addListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// CBTopActivityManager is told on resume and on pause which activity is in front.
		CBTopActivityManager.onActivityResume(this);
	}

	@Override
	protected void onPause() {
		CBTopActivityManager.onActivityPause();
		super.onPause();
	}

	/** The sign-in button: the secure field's tag holds its encrypted value. Login blocks, so not on the main thread. */
	public void signIn(View button) throws Exception {
		final JSONObject request = new JSONObject().put("userName", "demo").put("password", findViewById(R.id.example_password).getTag());
		new Thread() {
			public void run() {
				CBSessionManager.login(request);
			}
		}.start();
	}

	/**
	 * Records the id and prints it with its description.
	 */
	private void event(int id, Object what) {
		events.add(id);
		System.out.println("event " + id + ": " + what);
	}

	public void onDataPrepareResult(boolean success) {
		event(1001, "data prepared " + success);
	}

	public void onHandshakeResult(boolean success) {
		event(1002, "handshake " + success);
	}

	public void onManifestCheckResult(boolean success) {
		event(1004, "resource check " + success);
	}

	public void onMeunUpdateResult(boolean success) {
		event(1003, "menu update " + success);
	}

	/**
	 * "//menu" selects menu elements at any depth; each title is added after a space.
	 */
	public void onMenuReady(Element menuRoot) {
		StringBuilder titles = new StringBuilder();
		for (Object menu : menuRoot.selectNodes("//menu")) {
			titles.append(" ").append(((Element) menu).attributeValue("title"));
		}
		event(5001, "menus" + titles);
		// the demo template needs fetching first (update state "r"); 5002 tells when it is there
		CBMenuManager.doAction(CBMenuManager.getMenu("home"), CBMenuActionProcessor.MAKS_DEFAULT);
	}

	public void onMenuDataChange(List<Element> updatedNodes) {
		Element menu = CBMenuManager.getMenu("home");
		// Index 1 of the update params holds the template's update state.
		String state = CBMenuManager.getUpdateParams(menu)[1];
		event(5002, "menus changed, demo template state " + state);
		if ("d".equals(state) && !templateOpened) {
			templateOpened = true;
			CBMenuManager.doAction(menu, CBMenuActionProcessor.MAKS_DEFAULT);
		}
	}

	public void onMenuAction(int action, Element menuNode) {
		event(5003, "menu action " + action + " on " + menuNode.attributeValue("id"));
		// action is a bitmask, and only actions with the TYPE_WEBVIEW bit open a page.
		if ((action & CBMenuActionProcessor.TYPE_WEBVIEW) != 0) {
			// A url such as "html|home.html" opens "home.html". A url without '|' or a failing
			// openUrl is caught and printed.
			try {
				((CBWebView) findViewById(R.id.example_web)).openUrl(menuNode.attributeValue("url").split("\\|")[1], null);
			} catch (Exception e) {
				System.out.println("cannot open the template: " + e);
			}
		}
	}

	public void onSessionEvent(int sessionEvent, Object result) {
		// Session events are recorded under their own ids, with the result appended when present.
		event(sessionEvent, "session" + (result == null ? "" : " " + result));
	}
}
