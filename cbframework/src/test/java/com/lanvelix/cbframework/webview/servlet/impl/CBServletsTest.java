package com.lanvelix.cbframework.webview.servlet.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.securitykeyboard.impl.CBDefaultSecurityKeyboard;
import com.lanvelix.cbframework.security.CBSessionManager;
import com.lanvelix.cbframework.storage.CBPrivateStorage;
import com.lanvelix.cbframework.storage.CBStorage;
import com.lanvelix.cbframework.storage.CBStorageManager;
import com.lanvelix.cbframework.webview.CBJSWebView;
import com.lanvelix.cbframework.webview.CBTestPage;
import com.lanvelix.cbframework.webview.servlet.CBServletRequest;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CBServletsTest {
	/**
	 * Set by the test before any helper runs; the helpers send through it.
	 */
	private CBTestPage page;

	@Test
	public void servletsAnswerThePage() throws Exception {
		CBTestSupport.businessForms();
		// The param given to the page is what the init act returns as data.
		page = new CBTestPage(new JSONObject("{k:'v'}"));
		CBTestSupport.Events events = new CBTestSupport.Events();
		CBFramework.addListener(events);
		assertEquals("{'data':{'k':'v'},'result':0,'responseId':'i'}", browser("i", "init", null));
		// setTitle passes its title to the host listener; without data it answers result 1.
		browser("t", "setTitle", "{title:'T'}");
		assertEquals("{'result':1,'responseId':'e'}", browser("e", "setTitle", null));
		browser("m", "msgbox", "{title:'M',message:'hi'}");
		assertEquals("hi", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("{'result':0,'responseId':'c'}", browser("c", "confirm", null));
		// openUrl pushes a second view, and loadUrl replaces that view's content, so there are 2
		// children and child 1 shows Home.
		browser("o", "openUrl", "{url:'account.html'}");
		browser("l", "loadUrl", "{url:'home.html'}");
		assertEquals(2, page.web.getChildCount());
		assertTrue(shadowOf((CBJSWebView) page.web.getChildAt(1)).getLastLoadDataWithBaseURL().data.contains("Home"));
		// The first close pops the top view without telling the host; the second, at the first
		// view, reaches onGoBack, so the host records only "T" and "back".
		browser("x", "close", null);
		browser("y", "close", null);
		assertEquals("[T, back]", page.host.toString());

		assertEquals("{'data':'1','result':0,'responseId':'s'}", session("s", "getSessionState"));
		// The login request stays unanswered until event 3006 arrives and CBSessionManager.login
		// completes it with data '1'.
		page.send("{requestId:'l',url:'client:///session.do?act=login'}");
		events.waitFor(3006);
		CBSessionManager.login(new JSONObject("{userName:'u',password:'p'}"));
		assertEquals("{'data':'1','result':0,'responseId':'l'}", page.answer("l"));
		assertEquals("{'data':'0','result':0,'responseId':'s'}", session("s", "getSessionState"));
		// Logout answers at once; event 3012 follows, and the state is then STATE_UNLOGIN.
		assertEquals("{'result':0,'responseId':'o'}", session("o", "logout"));
		events.waitFor(3012);
		assertEquals(CBSessionManager.STATE_UNLOGIN, CBSessionManager.getSessionState());

		// Only key "k" is mapped to a storage class, so a put with "other" answers result 1.
		CBStorageManager.config(Collections.<String, Class<? extends CBStorage>>singletonMap("k", CBPrivateStorage.class));
		assertEquals("{'result':0,'responseId':'p'}", storage("p", "put", "{key:'k',value:'v'}"));
		assertEquals("{'result':1,'responseId':'q'}", storage("q", "put", "{key:'other',value:'v'}"));
		assertEquals("{'result':0,'responseId':'c'}", storage("c", "commit", null));
		assertEquals("{'data':'v','result':0,'responseId':'g'}", storage("g", "get", "{key:'k'}"));
		storage("r", "remove", "{key:'k'}");
		// After remove the answer for get has no data field.
		assertEquals("{'result':0,'responseId':'g'}", storage("g", "get", "{key:'k'}"));

		// The echo from the stub server carries the apostrophe as \' because " was turned into '
		// in the returned message.
		assertEquals("{'data':{'result':0,'request':{'a':'it\\'s'}},'result':0,'responseId':'b'}",
				page.call("{requestId:'b',url:'biz/echo.do',data:{a:\"it's\"}}"));
		assertEquals("block", new CBServletRequest("{url:'http://example.com/a'}").getScheme());
		assertEquals("http://127.0.0.1:18080/biz/a.do?x=1", new CBServletRequest("{url:'server:///biz/a.do?x=1'}").getUrl());
		assertEquals("block", new CBServletRequest("{url:'ftp://127.0.0.1:18080/a'}").getScheme());
		CBServletRequest client = new CBServletRequest("{url:'client:///keyboard.do?act=show'}");
		assertEquals("keyboard.do", client.getPath());
		assertEquals("show", client.getParameter("act"));

		// Show answers optype 0 with continue set, so later key answers arrive under the same
		// requestId "k".
		CBFramework.setSecurityKeyboard(CBDefaultSecurityKeyboard.INSTANCE);
		page.send("{requestId:'k',url:'client:///keyboard.do?act=show'}");
		assertEquals("{'data':{'optype':0},'continue':true,'result':0,'responseId':'k'}", page.answer("k"));
		// the keyboard lets a hide through only once it has been up for 40 ms
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		// A letter key answers optype 1 with its value, delete answers optype 2, and done answers
		// optype 3 without continue, ending the request.
		assertEquals("{'data':{'optype':1,'value':'a'},'continue':true,'result':0,'responseId':'k'}", key("a"));
		assertEquals("{'data':{'optype':2,'value':''},'continue':true,'result':0,'responseId':'k'}", key("删除"));
		assertEquals("{'data':{'optype':3,'value':''},'result':0,'responseId':'k'}", key("完成"));
		hidden();
		page.send("{requestId:'h',url:'client:///keyboard.do?act=show'}");
		page.answer("h");
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		// After being up 50 ms, a hide act is accepted and the keyboard closes.
		page.send("{requestId:'h',url:'client:///keyboard.do?act=hide'}");
		hidden();
	}

	/**
	 * Advances the looper 50 ms per poll until the keyboard reports that it is not showing.
	 */
	private static void hidden() throws Exception {
		CBTestSupport.waitFor(() -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return !CBDefaultSecurityKeyboard.INSTANCE.isShowing();
		});
	}

	/**
	 * data is pasted in as JSON text; null gives data:null.
	 */
	private String browser(String id, String act, String data) throws Exception {
		return page.call("{requestId:'" + id + "',url:'client:///browser.do?act=" + act + "',data:" + data + "}");
	}

	private String session(String id, String act) throws Exception {
		return page.call("{requestId:'" + id + "',url:'client:///session.do?act=" + act + "'}");
	}

	private String storage(String id, String act, String data) throws Exception {
		return page.call("{requestId:'" + id + "',url:'client:///storage.do?act=" + act + "',data:" + data + "}");
	}

	/**
	 * Reads the keyboard's private view by reflection, clicks the key found by tag or label, and
	 * returns the next answer for "k".
	 */
	private String key(String text) throws Exception {
		Field field = CBDefaultSecurityKeyboard.class.getDeclaredField("keyboardView");
		field.setAccessible(true);
		find((View) field.get(CBDefaultSecurityKeyboard.INSTANCE), text).performClick();
		return page.answer("k");
	}

	/**
	 * Depth-first search for a Button whose tag or text equals text; returns the first match or
	 * null.
	 */
	private static View find(View view, String text) {
		if (view instanceof Button && (text.equals(view.getTag()) || text.equals(((Button) view).getText().toString()))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
