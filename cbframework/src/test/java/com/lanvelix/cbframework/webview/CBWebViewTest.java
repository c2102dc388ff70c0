/*
 * Checks CBWebView's stack of child views and CBJSCommonWebView's browser hooks. Opened http pages
 * are pushed as CBUIWebView children and templates as CBJSWebView children; past a depth limit
 * openUrl throws a CBException with an error code. goBack pops one child at a time and tells the
 * host once only the first remains. The second test answers JavaScript alert, confirm, prompt and
 * geolocation dialogs, then checks the bridge interface and callback escaping.
 */
package com.lanvelix.cbframework.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.common.exception.CBException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class CBWebViewTest {
	@Test
	public void stacksHttpAndTemplateViews() throws Exception {
		// CBTestPage opens home.html, so child 0 is its CBJSWebView.
		CBTestPage page = new CBTestPage(null);
		CBWebView web = page.web;
		// For i = 1..3 each http page becomes child i. At i = 4 openUrl throws MPWB022, and
		// Math.min(4, 3) = 3 checks that child 3 still shows p3.
		for (int i = 1; i < 5; i++) {
			open(web, "http://127.0.0.1:18080/p" + i + ".html", i < 4 ? null : "MPWB022");
			assertEquals("http://127.0.0.1:18080/p" + Math.min(i, 3) + ".html", shadowOf((CBUIWebView) web.getChildAt(Math.min(i, 3))).getLastLoadedUrl());
		}
		web.loadUrl("www.example.com", null);
		assertEquals("http://www.example.com", shadowOf((CBUIWebView) web.getChildAt(3)).getLastLoadedUrl());
		// The first two template opens become children 4 and 5; the third throws MPWB023.
		for (int i = 1; i < 4; i++) {
			open(web, "account.html", i < 3 ? null : "MPWB023");
		}
		CBJSWebView js = (CBJSWebView) web.getChildAt(5);
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(js).getLastLoadDataWithBaseURL();
		assertEquals("file://" + CBConstant.PATH_RELEASE, data.baseUrl);
		assertTrue(data.data.contains("<h1>Account</h1>"));
		// loadUrl replaces the content of the top template view instead of pushing a view. reload
		// then loads a new data object that still holds the Home content.
		web.loadUrl("home.html", null);
		data = shadowOf(js).getLastLoadDataWithBaseURL();
		web.reload();
		assertNotSame(data, shadowOf(js).getLastLoadDataWithBaseURL());
		assertTrue(shadowOf(js).getLastLoadDataWithBaseURL().data.contains("<h1>Home</h1>"));
		// dojs posts the script as a "javascript:" URL, which appears only after the main looper
		// idles.
		web.dojs("go()");
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:go()", shadowOf(js).getLastLoadedUrl());

		// Six children go down to five and then to one, one goBack at a time.
		for (int i = 5; i > 0; i--) {
			web.goBack();
			ShadowLooper.idleMainLooper();
			assertEquals(i, web.getChildCount());
		}
		// With one child left, goBack removes nothing and reports "back" to the host once.
		web.goBack();
		assertEquals(1, web.getChildCount());
		assertEquals("[back]", page.host.toString());
	}

	@Test
	public void commonViewDialogsInterfaceAndCallback() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CBJSCommonWebView view = new CBJSCommonWebView(activity);
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		final List<String> results = new ArrayList<String>();
		// Records each completed result, with the prompt text added when the result is a
		// JsPromptResult.
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult result) {
				results.add(result.getResult() + (result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : ""));
			}
		};
		JsResult confirm = new JsResult(receiver);
		// Returning true means the view shows its own dialog, which the click then answers.
		assertTrue(chrome.onJsAlert(view, null, "hi", new JsResult(receiver)));
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(chrome.onJsConfirm(view, null, "sure?", confirm));
		// The neutral button on a confirm cancels the result.
		click(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(shadowOf(confirm).wasCancelled());
		assertTrue(chrome.onJsPrompt(view, null, "name?", "Tom", new JsPromptResult(receiver)));
		click(DialogInterface.BUTTON_POSITIVE);
		// the back key cancels an alert and a prompt
		JsResult alert = new JsResult(receiver);
		JsPromptResult prompt = new JsPromptResult(receiver);
		chrome.onJsAlert(view, null, "hi", alert);
		ShadowAlertDialog.getLatestDialog().cancel();
		chrome.onJsPrompt(view, null, "name?", "Tom", prompt);
		ShadowAlertDialog.getLatestDialog().cancel();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(alert).wasCancelled() && shadowOf(prompt).wasCancelled());

		// a page has the location only once the user allows it
		chrome.onGeolocationPermissionsShowPrompt("https://example.com", (origin, allow, retain) -> results.add(origin + allow));
		// The geolocation callback has not run yet; results still holds only the two earlier
		// entries.
		assertEquals(2, results.size());
		// Denying adds the origin followed by false at index 2.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("https://example.comfalse", results.get(2));

		Object bridge = new Object();
		view.addJavascriptInterface(bridge);
		assertEquals(bridge, shadowOf(view).getJavascriptInterface("WebViewJavascriptBridge"));
		// The argument is it's, a backslash and a newline. It reaches the page as 'it\'s\\\n',
		// with the quote escaped, the backslash doubled and the newline written as \n.
		view.doCallback("cb", "it's\\\n");
		ShadowLooper.idleMainLooper();
		assertEquals("javascript:cb('it\\'s\\\\\\n')", shadowOf(view).getLastLoadedUrl());
	}

	/**
	 * Presses a button on the newest alert dialog and lets the main looper run its result.
	 */
	private static void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * With error null, openUrl must succeed; otherwise it must throw a CBException whose message
	 * equals error.
	 */
	private static void open(CBWebView web, String url, String error) {
		try {
			web.openUrl(url, null);
			assertEquals(null, error);
		} catch (CBException e) {
			assertEquals(error, e.getMessage());
		}
	}
}
