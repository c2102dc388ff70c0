/*
 * Checks the JavaScript bridge between a page and native code through CBTestPage. Page requests
 * are answered by responseId, and native commands sent with sendCommand are matched by the page's
 * reply or end in a timeout. A reload whose page never finishes the handshake shows a failure
 * toast after six seconds, and later commands time out at once. CBJSBridgePromptImp injects the
 * bridge script on page load and answers only when it is given a JsPromptResult.
 */
package com.lanvelix.cbframework.webview.bridge.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;

import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.taskexecutor.CBTaskListenerAdapter;
import com.lanvelix.cbframework.webview.CBTestPage;
import com.lanvelix.cbframework.webview.bridge.CBJSBridge;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CBJSBridgeTest {
	/**
	 * Filled from listener callbacks while the test thread polls it, hence a copy-on-write list.
	 */
	private final List<String> results = new CopyOnWriteArrayList<String>();
	private final CBTaskListenerAdapter<JSONObject> listener = new CBTaskListenerAdapter<JSONObject>() {
		@Override
		public void onSuccess(JSONObject answer) {
			// The page's answer carries its value in field "v", and only that value is recorded.
			results.add(answer.optString("v"));
		}

		@Override
		public void onTimeout() {
			results.add("timeout");
		}
	};

	@Test
	public void pageAndNativeMessages() throws Exception {
		CBTestPage page = new CBTestPage(null);
		// The ready act answers result 0; an unknown servlet path answers result 1.
		assertEquals("{'result':0,'responseId':'r'}", page.call("{requestId:'r',url:'client:///browser.do?act=ready'}"));
		assertEquals("{'result':1,'responseId':'x'}", page.call("{requestId:'x',url:'client:///none.do'}"));

		page.js.sendCommand(new JSONObject("{url:'fun:x'}"), listener);
		// sent returns the command with " swapped for ', so swapping back restores valid JSON and
		// its generated requestId.
		String command = page.sent("}')").replace('\'', '"');
		assertEquals("fun:x", new JSONObject(command).getString("url"));
		// A page message whose responseId equals the command's requestId completes it, so
		// onSuccess records "1".
		page.send("{v:1,responseId:'" + new JSONObject(command).getString("requestId") + "'}");
		// This command gets no answer, so its 100 ms timeout fires while the looper advances in 50
		// ms steps.
		page.js.sendCommand(new JSONObject("{url:'fun:y',timeout:100}"), listener);
		CBTestSupport.waitFor(() -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return results.size() == 2;
		});
		assertEquals("[1, timeout]", results.toString());

		// Six seconds pass with no toast because the handshake succeeded.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertNull(ShadowToast.getTextOfLatestToast());
		// After the reload the page finishes without sending ready, so six seconds later the
		// load-failure toast appears.
		page.js.reload();
		page.loaded();
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertEquals("页面加载失败...", ShadowToast.getTextOfLatestToast());
		page.js.sendCommand(new JSONObject("{url:'fun:z'}"), listener);
		// After the failed handshake, sendCommand reports a timeout at once, with no looper time
		// passing.
		assertEquals("[1, timeout, timeout]", results.toString());

		CBJSBridgePromptImp prompt = new CBJSBridgePromptImp(page.js, new CBJSBridge.JSBridgeListener() {
			public void onSyncJsCommand(JSONObject request) {
			}

			public void onAsyncJsCommand(JSONObject request, CBTask<JSONObject> task) {
			}

			public void onHandshakeTimeout() {
			}

			public void onHandshakeReady() {
			}
		});
		// onPageLoad loads a script that defines WebViewJavascriptBridge only when it is not
		// already an object.
		prompt.onPageLoad();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(page.js).getLastLoadedUrl().startsWith("javascript:if(typeof(WebViewJavascriptBridge)!=='object')"));
		JSONObject ready = new JSONObject("{requestId:'p',url:'client:///browser.do?act=ready'}");
		// Without a JsPromptResult, handleJsCommand returns false; with one, its answer reaches
		// the page as message "p".
		assertFalse(prompt.handleJsCommand(ready, new JSONObject(), null));
		prompt.handleJsCommand(ready, new JSONObject(), new JsPromptResult(null));
		assertEquals("{'result':0,'responseId':'p'}", page.answer("p"));
	}
}
