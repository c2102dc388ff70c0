/*
 * Walks the crash reporter through its whole life. A crash left by an earlier run is uploaded at
 * start. A new crash is saved and passed on to the platform handler. A failed upload leaves the
 * report pending, and once a crash message is set the process is ended instead. The platform
 * handler is installed before initialization so the framework's handler wraps it, and the stub
 * server records each upload in bugReports.
 */
package com.lanvelix.cbframework.bugreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.security.CBSessionManager;
import com.lanvelix.cbframework.stubserver.CBStubServer;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CBBugReporterTest {

	@Test
	public void crashIsSavedAndReported() throws Exception {
		CBTestSupport.startServer();
		CBTestSupport.businessForms();
		// an earlier run left an unsent crash with auto-report on; the platform has its own handler
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("bugreport", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("ISAUTOREPORT", true).putString("BUGREPORT", "old crash").commit();
		final List<Throwable> platform = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> platform.add(error));
		CBFramework.initialization(RuntimeEnvironment.getApplication());
		// the session events reach the main thread once the handshake has ended
		for (int i = 0; i < 500 && CBSessionManager.getSessionState() != CBSessionManager.STATE_UNLOGIN; i++) {
			Thread.sleep(20);
		}
		// Auto-report is on, so the stored crash is sent with no call to report.
		CBTestSupport.waitFor(CBBugReporter::isReported);
		assertTrue(CBStubServer.bugReports.get(0).contains("old crash"));

		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		RuntimeException crash = new RuntimeException("new crash");
		// Calling the installed handler directly raises an uncaught exception without ending the
		// test thread.
		handler.uncaughtException(Thread.currentThread(), crash);
		assertEquals(crash, platform.get(0));
		assertTrue(CBBugReporter.getLastBugReport().contains("new crash"));
		assertFalse(CBBugReporter.isReported());
		assertTrue(prefs.contains("BUGTIME"));
		// The format uses a two-digit 24-hour clock, so 0:45 prints as 00:45:00 rather than 12:45.
		assertTrue(CBBugReporter.dateFormat.format(new GregorianCalendar(2026, 0, 1, 0, 45).getTime()).endsWith(" 00:45:00"));

		// a failed upload leaves the report pending, the next one sends it
		Callable<Boolean> idle = () -> !(Boolean) ReflectionHelpers.getField(CBBugReporter.INSTANCE, "reporting");
		CBTestSupport.waitFor(idle);
		CBStubServer.stop();
		CBBugReporter.report();
		CBTestSupport.waitFor(idle);
		assertFalse(CBBugReporter.isReported());
		CBStubServer.start();
		CBBugReporter.report();
		CBTestSupport.waitFor(CBBugReporter::isReported);
		assertTrue(CBStubServer.bugReports.get(1).contains("new crash"));

		// Once a crash message is set, even an empty one, the handler kills the process; the final
		// count shows these two crashes never reach the platform handler.
		CBBugReporter.setCrashMsg("");
		handler.uncaughtException(Thread.currentThread(), crash);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowProcess.clearKilledProcesses();
		// A non-empty message is also shown as a toast before the process is killed.
		CBBugReporter.setCrashMsg("Sorry");
		handler.uncaughtException(Thread.currentThread(), crash);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertEquals("Sorry", ShadowToast.getTextOfLatestToast());
		assertEquals(1, platform.size());
	}
}
