/*
 * Process-wide logger held as a single enum instance. The static i, d, e and t methods test the
 * bitmask set by setLevel, and pass the text to dispatch only if their bit is on. dispatch wraps
 * the text in a CBLoggingEvent and hands it to each registered CBAppender in the order they were
 * added. The level starts at OFF, so nothing reaches any appender until setLevel is called.
 */
package com.lanvelix.cbframework.log;

import com.lanvelix.cbframework.common.util.CBStreamOperator;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public enum CBLogger {
	INSTANCE;

	public final static int OFF = 0x00;
	public final static int INFO = 0x02;
	public final static int DEBUG = 0x04;
	public final static int ERROR = 0x08;
	public final static int ALL = 0xFF;

	private int level = OFF;
	private List<CBAppender> appenders = new ArrayList<CBAppender>();

	public void setLevel(int level) {
		this.level = level;
	}

	public static void i(String message) {
		if ((INSTANCE.level & INFO) > 0) {
			INSTANCE.dispatch(INFO, message);
		}
	}

	public static void d(String message) {
		if ((INSTANCE.level & DEBUG) > 0) {
			INSTANCE.dispatch(DEBUG, message);
		}
	}

	public static void e(String message) {
		if ((INSTANCE.level & ERROR) > 0) {
			INSTANCE.dispatch(ERROR, message);
		}
	}

	public static void e(String message, Exception e) {
		if ((INSTANCE.level & ERROR) > 0) {
			if (e != null) {
				message += ("\n" + stackTraceToString(e));
			}
			INSTANCE.dispatch(ERROR, message);
		}
	}

	public static void t(Throwable e) {
		// Addition binds tighter than &, so the mask is 0x0C: the throwable is logged as ERROR
		// when either the DEBUG or the ERROR bit is set.
		if ((INSTANCE.level & DEBUG + ERROR) > 0) {
			INSTANCE.dispatch(ERROR, stackTraceToString(e));
		}
	}

	private static String stackTraceToString(Throwable throwable) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		throwable.printStackTrace(new PrintStream(outputStream));
		CBStreamOperator.close(outputStream);
		return new String(outputStream.toByteArray());
	}

	private synchronized void dispatch(int level, String message) {
		// The new Throwable captures the stack here, and CBLoggingEvent counts frames from it to
		// find the caller, so dispatch must be reached directly from one public log method.
		CBLoggingEvent event = new CBLoggingEvent(level, message, new Throwable());
		for (CBAppender appender : appenders) {
			appender.doAppend(event);
		}
	}

	public void addAppender(CBAppender appender) {
		appenders.add(appender);
	}

}
