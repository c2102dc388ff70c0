/*
 * Once installed as the default handler, it handles any uncaught exception. It logs the error,
 * stores the crash time with ISREPORTED cleared, and saves the built report through the reporter.
 * It then chooses how the process ends based on the crash message.
 */
package com.lanvelix.cbframework.bugreporter;

import com.lanvelix.cbframework.log.CBLogger;

class BugReportUncaughtHandler implements Thread.UncaughtExceptionHandler{

	final CBBugReporter	reporter;
	
	BugReportUncaughtHandler(CBBugReporter reporter){
		this.reporter = reporter;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		/** 输出报错信息 **/
		CBLogger.t(error);
		/** 记录报错发生时间 **/
		CBBugReporter.INSTANCE.prefs
				.edit()
				.putString(
						"BUGTIME",
						CBBugReporter.dateFormat.format(System
								.currentTimeMillis()))
				.putBoolean("ISREPORTED", false)
				.commit();
		
		/** 将报错信息保存至本地 **/
		CBBugReporter.INSTANCE.saveReport(CBBugReporter.INSTANCE.buildReport(thread, error));
		
		if (reporter.crashMsg == null)// 提示消息为null，交给默认异常捕获器
			CBBugReporter.INSTANCE.defaultHandler.uncaughtException(thread, error);
		else if("".equals(reporter.crashMsg))// 设置的提示消息为空字符串，直接结束进程
			android.os.Process.killProcess(android.os.Process.myPid());
		else {// 有内容的提示消息 需要显示Toast
			new BugReportToastThread(this).start();
			try {
				// The two-second sleep gives the Toast thread time to show the message before the
				// kill. An interruption is ignored and the process is still killed.
				Thread.sleep(2 * 1000);
			} catch (InterruptedException ie) {}
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
}
