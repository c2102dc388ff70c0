/*
 * Checks that the message center delivers framework and custom events to registered listeners, to
 * the resumed top activity's event receivers, and to the activity itself as a custom event
 * listener. Each target must get each event once, in current-thread, main-thread and thread-pool
 * modes alike.
 */
package com.lanvelix.cbframework.messagecenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBFrameworkListener;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.CBTestSupport.Events;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CBMessageCenterTest {

	/**
	 * An activity that both supplies event receivers and listens for custom events. It records the
	 * action, data and thread of each event, so the test can see where each one was delivered.
	 */
	public static class Host extends Activity implements CBEventDispatcher, CBFrameworkListener.CustomEventListener {
		final Events receiver = new Events();
		final List<Object> seen = new ArrayList<Object>();
		Object[] receivers;

		@Override
		public Object[] getEventReceivers() {
			return receivers;
		}

		@Override
		public void onCustomEvent(int action, int result, Bundle data, Object object) {
			seen.add(action);
			seen.add(data);
			seen.add(Thread.currentThread());
		}
	}

	@Test
	public void servesListenersTopActivityAndReceiversOnceInEachMode() throws Exception {
		Events listener = CBTestSupport.initFramework();
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		// The receivers include the listener already registered with the framework and a plain
		// string. The listener still gets each event once, and the string is passed over.
		host.receivers = new Object[] { host.receiver, listener, "not a listener" };
		CBFramework.addListener(host);
		CBTopActivityManager.onActivityResume(host);
		ShadowLooper.idleMainLooper();
		// Events raised during setup are counted so that the comparison covers only the new ones.
		int first = listener.ids.size();

		Bundle data = new Bundle();
		CBMessageCenter.riseFrameworkEvent(3008, 0, "now", null, CBMessageCenter.MODE_CURRENTTHREAD);
		CBMessageCenter.riseCustomEvent(7001, 1, "main", data, CBMessageCenter.MODE_MAINTHREAD);
		// The current-thread event has arrived when the call returns, while the main-thread one
		// waits until the looper is idled.
		assertEquals("now", listener.result(3008));
		assertFalse(listener.has(7001));
		ShadowLooper.idleMainLooper();
		CBMessageCenter.riseCustomEvent(7002, "pool", CBMessageCenter.MODE_INTHREADPOOL);
		listener.waitFor(7002);

		List<Integer> ids = listener.ids.subList(first, listener.ids.size());
		assertEquals(Arrays.asList(3008, 7001, 7002), ids);
		assertEquals(ids, host.receiver.ids);
		// The host saw 7001 with the same Bundle on the main thread and then 7002. Index 5 is the
		// thread that delivered 7002, which is not the main thread.
		assertEquals(Arrays.asList(7001, data, Looper.getMainLooper().getThread(), 7002), host.seen.subList(0, 4));
		assertNotSame(Looper.getMainLooper().getThread(), host.seen.get(5));

		// After the pause and the listener's removal, neither the listener nor the receivers get
		// 7003. The host, still added as a framework listener, does get it.
		CBTopActivityManager.onActivityPause();
		CBFramework.removeListener(listener);
		CBMessageCenter.riseCustomEvent(7003, 0, CBMessageCenter.MODE_CURRENTTHREAD);
		assertFalse(listener.has(7003) || host.receiver.has(7003));
		assertEquals(7003, host.seen.get(6));
	}
}
