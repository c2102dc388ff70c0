/*
 * Writes each formatted log event to the console. INFO and DEBUG events go to standard output and
 * ERROR events go to standard error. Any other level prints a fixed notice instead of the event.
 */
package com.lanvelix.cbframework.log.appender;

import com.lanvelix.cbframework.log.CBBaseAppender;
import com.lanvelix.cbframework.log.CBLayout;
import com.lanvelix.cbframework.log.CBLoggingEvent;

public class CBConsoleAppender extends CBBaseAppender {
	private CBLayout layout;

	public CBConsoleAppender(CBLayout layout) {
		super(layout);
		this.layout = layout;
	}

	/**
	 * 功能:将日志打印在控制台，错误日志输出到标准错误输出设备<br/>
	 */
	public void doAppend(CBLoggingEvent event) {
		String log = layout.format(event);
		switch (event.getLevel()) {
		// These level values match the bits that CBLogCfg sets in the logger's level mask.
		case 2:// INFO
		case 4:// DEBUG
			System.out.println(log);
			break;
		case 8:// ERROR
			System.err.println(log);
			break;
		default:
			System.err.println("log level err.");
		}
	}

	public void close() {
	}
}
