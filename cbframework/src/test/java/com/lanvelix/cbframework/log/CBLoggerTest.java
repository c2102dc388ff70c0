/*
 * Exercises the logger. The configured console and file appenders must receive the same formatted
 * line, level bits must filter events, and pattern layout conversions must render an event's
 * fields.
 */
package com.lanvelix.cbframework.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CBLoggerTest {

	@Test
	public void configuredAppendersWriteToLogcatAndFile() throws Exception {
		CBTestSupport.initFramework();
		CBLogger.d("to both");
		ShadowLog.LogItem item = null;
		// Several entries can share the tag, so the loop keeps the last one whose message ends
		// with the logged text.
		for (ShadowLog.LogItem each : ShadowLog.getLogsForTag("ConsoleAppender")) {
			item = each.msg.endsWith("to both") ? each : item;
		}
		assertEquals(android.util.Log.DEBUG, item.type);
		// The console line holds the level, a bracketed eight-digit date with the time, the source
		// file and line, and then the message.
		assertTrue(item.msg, item.msg.matches("DEBUG:\\[\\d{8} \\d\\d:\\d\\d:\\d\\d\\] CBLoggerTest.java#\\d+ to both"));
		String file = new String(Files.readAllBytes(new File(CBFramework.getApplication().getFilesDir(), "log/log.txt").toPath()), "UTF-8");
		// The file appender writes the same text, followed by a newline, to log/log.txt under the
		// app's files directory.
		assertTrue(file, file.contains(item.msg + "\n"));
	}

	@Test
	public void levelBitsAndPatternConversions() throws Exception {
		CBTestSupport.initFramework();
		final List<CBLoggingEvent> events = new ArrayList<CBLoggingEvent>();
		final Thread test = Thread.currentThread();
		CBLogger.INSTANCE.addAppender(new CBAppender() {
			public void doAppend(CBLoggingEvent event) {
				// Only events logged on the test thread are kept, so logging from framework
				// threads cannot change the counts.
				if (Thread.currentThread() == test) {
					events.add(event);
				}
			}

			public void close() { }
		});
		// INFO | ERROR combines level bits: d is dropped while i and t pass. After OFF even e is
		// dropped, which leaves two events, the second an ERROR carrying the exception's text.
		CBLogger.INSTANCE.setLevel(CBLogger.INFO | CBLogger.ERROR);
		CBLogger.d("hidden");
		CBLogger.i("shown");
		CBLogger.t(new IllegalStateException("boom"));
		CBLogger.INSTANCE.setLevel(CBLogger.OFF);
		CBLogger.e("off");
		assertEquals(2, events.size());
		assertEquals("ERROR", events.get(1).getPriority());
		assertTrue(events.get(1).getMessage().startsWith("java.lang.IllegalStateException: boom"));

		CBLoggingEvent event = events.get(0);
		String line = String.valueOf(event.getLineNumber());
		// %p, %c, %f, %l and %m print the priority, class, file, line and message. %-5m pads to
		// five characters, which "shown" already fills, %x stays as written, and %n ends the line.
		assertEquals("msg INFO " + getClass().getName() + " CBLoggerTest.java:" + line + " shown|shown|%x|\n",
				new CBPatternLayout("msg %p %c %f:%l %m|%-5m|%x|%n").format(event));
		// %d{yyyy} prints the year and %t prints the id of the current thread.
		assertTrue(new CBPatternLayout("%d{yyyy}-%t").format(event).matches("20\\d\\d-" + Thread.currentThread().getId()));
	}
}
