/*
 * Tests the session manager's handshake, login, logout, cancellation and reset against the stub
 * server, following the framework event ids the test support records. Cancellation is exercised by
 * holding the CBCommunicationHelper class lock, so that the request waits while the test calls
 * cancel.
 */
package com.lanvelix.cbframework.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.common.util.CBJSONBusinessUtil;
import com.lanvelix.cbframework.communication.CBCommunicationHelper;
import com.lanvelix.cbframework.stubserver.CBStubServer;
import com.lanvelix.cbframework.templatemanager.CBResourceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CBSessionManagerTest {

	@Test
	public void handshakeFailsWhenServerIsUnreachable() throws Exception {
		// With the server stopped, initialization must end in event 1004 with both the handshake
		// and the resource manifest update failed, and 3003 must be raised before 3005.
		CBStubServer.stop();
		CBTestSupport.businessForms();
		CBTestSupport.Events events = CBTestSupport.initFramework();
		events.waitFor(1004);
		assertTrue(events.ids.indexOf(3003) < events.ids.indexOf(3005));
		assertEquals(Boolean.FALSE, events.result(1002));
		assertEquals(CBConstant.STATE_FAILED, CBFramework.getHandshakeState());
		assertEquals(CBConstant.STATE_FAILED, CBResourceManager.getResourceManifestUpdateState());
		// A login without a handshake ends with 3010 and never raises 3007.
		CBSessionManager.login(account("secret"));
		events.waitFor(3010);
		assertFalse(events.has(3007));
	}

	@Test
	public void loginAndLogout() throws Exception {
		CBTestSupport.businessForms();
		CBTestSupport.Events events = CBTestSupport.initFrameworkOnline();
		// An empty password fails, and the session stays in the unlogged state.
		assertFalse(CBJSONBusinessUtil.isSuccess(CBSessionManager.login(account(""))));
		events.waitFor(3010);
		assertEquals(CBSessionManager.STATE_UNLOGIN, CBSessionManager.getSessionState());

		// requests wait for the communication lock: hold it to act while logging in or out
		Thread login = new Thread(() -> CBSessionManager.login(account("secret")));
		synchronized (CBCommunicationHelper.class) {
			login.start();
			// Polls up to 1000 times at 5 ms intervals, about five seconds in all, for the
			// logging-in state before cancelling.
			for (int i = 0; i < 1000 && CBSessionManager.getSessionState() != CBSessionManager.STATE_LOGINING; i++) {
				Thread.sleep(5);
			}
			// This cancel does not stop the login: after the lock is released, 3008 and 3009 are
			// raised and the state becomes logged in.
			CBSessionManager.cancelLogin();
		}
		login.join();
		events.waitFor(3008);
		assertTrue(events.has(3009));
		assertEquals(CBSessionManager.STATE_LOGIN, CBSessionManager.getSessionState());

		synchronized (CBCommunicationHelper.class) {
			// Here the logout is cancelled while held. 3012 follows, 3011 comes before 3014, and
			// the state returns to unlogged.
			CBSessionManager.logout();
			CBSessionManager.cancelLogout();
		}
		events.waitFor(3012);
		assertTrue(events.ids.indexOf(3011) < events.ids.indexOf(3014));
		assertEquals(CBSessionManager.STATE_UNLOGIN, CBSessionManager.getSessionState());

		CBSessionManager.login(account("secret"));
		// With the server stopped, logout fails with 3013 and the session stays logged in.
		CBStubServer.stop();
		CBSessionManager.logout();
		events.waitFor(3013);
		assertEquals(CBSessionManager.STATE_LOGIN, CBSessionManager.getSessionState());

		events.ids.clear();
		events.results.clear();
		synchronized (CBCommunicationHelper.class) {
			// reset sets the null-session state at once, while the lock is still held, and 3001 is
			// raised after the 3011 of the logout it starts.
			CBSessionManager.reset();
			assertEquals(CBSessionManager.STATE_NULLSESSION, CBSessionManager.getSessionState());
		}
		events.waitFor(3001);
		assertTrue(events.ids.lastIndexOf(3011) < events.ids.indexOf(3001));
		// the logout that reset started fails afterwards without undoing the reset
		events.waitFor(3013);
		assertEquals(CBSessionManager.STATE_NULLSESSION, CBSessionManager.getSessionState());
		// Restarts the stub server for the tests that follow.
		CBStubServer.start();
	}

	private static JSONObject account(String password) {
		try {
			return new JSONObject().put("userName", "demo").put("password", password);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
