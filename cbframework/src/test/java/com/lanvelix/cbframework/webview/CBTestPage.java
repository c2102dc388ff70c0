package com.lanvelix.cbframework.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.lanvelix.cbframework.CBTestSupport;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;

/** A template opened in a CBWebView on an activity, its bridge driven as the page's script drives it. */
public class CBTestPage implements CBWebViewListener {
	public static final String SEND = "javascript:CBUI.Bridge.sendMessage('";
	public final List<String> host = new CopyOnWriteArrayList<String>();
	public final CBWebView web;
	public final CBJSWebView js;

	public CBTestPage(JSONObject param) throws Exception {
		CBTestSupport.initFrameworkOnline();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		web = new CBWebView(activity);
		activity.setContentView(web);
		web.setWebViewListener(this);
		web.openUrl("home.html", param);
		js = (CBJSWebView) web.getChildAt(0);
		loaded();
	}

	/** The web view reports the page loaded. */
	public void loaded() {
		shadowOf(js).getWebViewClient().onPageFinished(js, null);
	}

	/** WebViewJavascriptBridge.sendMessage(json) as the page calls it */
	public void send(String json) throws Exception {
		Object bridge = shadowOf(js).getJavascriptInterface("WebViewJavascriptBridge");
		Method method = bridge.getClass().getMethod("sendMessage", String.class);
		method.setAccessible(true);
		method.invoke(bridge, json);
	}

	/** Sends a request and returns its answer. */
	public String call(String json) throws Exception {
		send(json);
		return answer(new JSONObject(json).getString("requestId"));
	}

	/** The next message the library sends the page ending with this responseId, with ' for " */
	public String answer(String id) throws Exception {
		return sent("\"responseId\":\"" + id + "\"}')");
	}

	public String sent(final String end) throws Exception {
		CBTestSupport.waitFor(() -> String.valueOf(shadowOf(js).getLastLoadedUrl()).endsWith(end));
		String url = shadowOf(js).getLastLoadedUrl();
		js.loadUrl("about:blank");
		return url.substring(SEND.length(), url.length() - 2).replace('"', '\'');
	}

	public void onSetTitle(String title) {
		host.add(title);
	}

	public void onGoBack() {
		host.add("back");
	}

	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	}
}
