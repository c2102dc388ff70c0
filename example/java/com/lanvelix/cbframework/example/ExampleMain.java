/*
 * main runs the nested Robolectric test through JUnitCore, prints each failure's trace, and exits
 * with status 0 or 1. The test starts CBStubServer, builds ExampleActivity, and pumps the main
 * looper until framework init has ended, event 1004 has been recorded and the web container holds
 * a child. It then prints the loaded page, types "secret" on the popup security keyboard, presses
 * sign-in, and waits for event 3008 or 3010 before printing the event order and the session state.
 */
package com.lanvelix.cbframework.example;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.R;
import com.lanvelix.cbframework.stubserver.CBStubServer;
import com.lanvelix.cbframework.templatemanager.CBResourceManager;
import com.lanvelix.cbframework.webview.CBWebView;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Runs the example app under Robolectric against the server stand-in, plays the user and prints what happened. */
public class ExampleMain {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Run.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Run {

		@BeforeClass
		public static void startServer() throws Exception {
			// The server must listen before the activity starts its init requests; start() returns
			// at once if a socket is already bound.
			CBStubServer.start();
		}

		@Test
		public void run() throws Exception {
			final ExampleActivity activity = Robolectric.setupActivity(ExampleActivity.class);
			final CBWebView web = (CBWebView) activity.findViewById(R.id.example_web);
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					// All three must hold, because the next steps read the init states and
					// getChildAt(0) of the web container.
					return CBFramework.getInitState() != CBConstant.STATE_DOING && activity.events.contains(1004) && web.getChildCount() > 0;
				}
			});
			System.out.println("init ended " + CBFramework.getInitState() + ": handshake " + CBFramework.getHandshakeState() + ", manifest update "
					+ CBResourceManager.getResourceManifestUpdateState() + ", resource check " + CBFramework.getManifestCheckState() + " (0 done)");
			// The shadow records the last loadDataWithBaseURL call, so this is the page most
			// recently given to the child web view.
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) web.getChildAt(0)).getLastLoadDataWithBaseURL();
			System.out.println("web view loaded (base " + page.baseUrl + "):\n" + page.data);

			TextView field = (TextView) activity.findViewById(R.id.example_password);
			field.performClick();
			// Clicking the password field opens the keyboard as a popup window, and its content
			// view holds the key views.
			View keyboard = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
			for (char c : "secret".toCharArray()) {
				// Each key is found by a tag equal to its character, so a character without such a
				// tag gives null here and fails the test.
				keyboard.findViewWithTag(String.valueOf(c)).performClick();
			}
			ArrayList<View> done = new ArrayList<View>();
			keyboard.findViewsWithText(done, "完成", View.FIND_VIEWS_WITH_TEXT);
			done.get(0).performClick();
			// The tag holds the field's value, and only its first 16 characters are printed, so a
			// shorter tag throws StringIndexOutOfBoundsException.
			System.out.println("password field shows " + field.getText() + ", value " + field.getTag().toString().substring(0, 16) + "...");
			activity.findViewById(R.id.example_sign_in).performClick();
			idleUntil(new Callable<Boolean>() {
				public Boolean call() {
					return activity.events.contains(3008) || activity.events.contains(3010);
				}
			});
			System.out.println("events in order " + activity.events);
			System.out.println("session state " + CBFramework.getSessionState() + " (6 signed in)");
		}

		private static void idleUntil(Callable<Boolean> condition) throws Exception {
			// Each pass checks the condition, then the 20 s deadline, then runs the main looper's
			// queued work and sleeps 10 ms, so a condition that never holds ends in
			// AssertionError.
			for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(10)) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("not reached in 20 s");
				}
				ShadowLooper.idleMainLooper();
			}
		}
	}
}
