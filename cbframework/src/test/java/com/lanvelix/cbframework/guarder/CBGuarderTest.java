/*
 * Checks that the guarder polls for an attached debugger on the main looper and kills the process
 * once one is reported. The debugger answer comes from a shadow of Debug whose result the test
 * switches.
 */
package com.lanvelix.cbframework.guarder;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Debug;
import android.os.Looper;
import android.os.Process;

import com.lanvelix.cbframework.CBTestSupport;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CBGuarderTest.DebugShadow.class)
public class CBGuarderTest {

	/**
	 * Replaces Debug.isDebuggerConnected for this test class. The static flag starts false and is
	 * set by the test.
	 */
	@Implements(Debug.class)
	public static class DebugShadow {
		static boolean connected;

		@Implementation
		protected static boolean isDebuggerConnected() {
			return connected;
		}
	}

	@Test
	public void checksForDebuggerEveryFiveSeconds() {
		CBTestSupport.businessForms();
		CBTestSupport.initFramework();
		CBGuarder.initialization();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The check at five seconds finds no debugger, so the process is left alive.
		looper.idleFor(Duration.ofSeconds(5));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		DebugShadow.connected = true;
		// Once the flag is set, another 4990 ms does not reach the next check. A further 10 ms
		// completes five seconds since the last check and the process is killed, which pins the
		// period at five seconds.
		looper.idleFor(Duration.ofMillis(4990));
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		looper.idleFor(Duration.ofMillis(10));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
