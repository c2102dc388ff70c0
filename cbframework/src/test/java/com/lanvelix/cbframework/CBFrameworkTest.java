/*
 * Checks two behaviours of a started framework: connectivity broadcasts become net-state events,
 * and the bind key survives a restart. The network test sets Robolectric's shadow
 * ConnectivityManager and idles the main looper so each broadcast is delivered. The restart test
 * clears the cached key by reflection, so the second start has to load it again from settings.
 */
package com.lanvelix.cbframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.lanvelix.cbframework.security.CBSessionManager;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CBFrameworkTest {

	@Test
	public void networkChangesRaiseEvents() throws Exception {
		CBTestSupport.businessForms();
		CBTestSupport.Events events = CBTestSupport.initFramework();
		events.waitFor(1004);
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected wifi NetworkInfo is set both as the wifi entry and as the active network, so
		// the receiver sees wifi on the next broadcast.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(manager).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		events.waitFor(2001);
		assertEquals(CBFramework.STATE_NET_WIFI, events.result(2001));
		assertEquals(CBFramework.STATE_NET_WIFI, CBFramework.getCurrentNetworkState());
		// The same state is broadcast again; the count below shows it raises no second event.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowLooper.idleMainLooper();
		shadowOf(manager).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		CBTestSupport.waitFor(() -> CBFramework.getCurrentNetworkState() == CBFramework.STATE_NET_NULL);
		ShadowLooper.idleMainLooper();
		// From the first 2001 to the end there are just two events, the change to wifi and the
		// loss of network, so the repeated wifi broadcast was not reported.
		assertEquals(2, events.ids.size() - events.ids.indexOf(2001));
		assertEquals(CBFramework.STATE_NET_NULL, events.result(2001));

		// With no active network left, a handshake started by hand ends in the failed state.
		CBSessionManager.handshake();
		assertEquals(CBSessionManager.STATE_HANDSHAKEFAILED, CBSessionManager.getSessionState());
	}

	@Test
	public void bindKeyStaysAcrossRestarts() throws Exception {
		CBTestSupport.businessForms();
		CBTestSupport.initFrameworkOnline();
		String key = CBFramework.getBindKey();
		assertNotNull(key);
		assertEquals(key, CBFramework.getBindKey());
		// The setting whose name is the session manager's bind key holds a value that differs from
		// the key getBindKey returns.
		String sealed = Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), CBSessionManager.getBindKey());
		assertNotEquals(key, sealed);

		Field cached = CBFramework.class.getDeclaredField("cachedBindKey");
		cached.setAccessible(true);
		// Clearing the cached key means the next start must read it back from storage rather than
		// from memory.
		cached.set(CBFramework.INSTANCE, null);
		CBTestSupport.initFrameworkOnline();
		assertEquals(key, CBFramework.getBindKey());
	}
}
