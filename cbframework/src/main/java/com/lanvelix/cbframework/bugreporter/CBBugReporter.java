/*
 * Keeps one crash report in the private "bugreport" preferences and uploads it to the server. When
 * a thread dies, the handler calls buildReport and then saveReport. report() sends the stored text
 * on a background thread and sets ISREPORTED when the reply succeeds. initialization() installs
 * the handler. When auto-report is on, an unsent report is uploaded at the first session event.
 */
package com.lanvelix.cbframework.bugreporter;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.CBFrameworkListener;
import com.lanvelix.cbframework.common.util.CBJSONBusinessUtil;
import com.lanvelix.cbframework.common.util.CBStreamOperator;
import com.lanvelix.cbframework.communication.CBCommunicationHelper;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.messagecenter.CBMessageCenter;
import com.lanvelix.cbframework.security.CBComPackage;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 错误报告处理类，将捕获到的错误信息保存至本地并发送至服务器端
 */
public enum CBBugReporter {

	/**
	 * The single constant is built the first time the enum is used. That runs the constructor, so
	 * CBFramework.getApplication() must already be available.
	 */
	INSTANCE;

	/** 报错发生之后，崩溃时Toast的提示内容 **/
	String								crashMsg;

	/** 发送报错日志的耗时操作的状态，避免重复执行 **/
	private boolean						reporting	= false;

	/** 报错相关请求的保存参数 **/
	SharedPreferences					prefs;
	/** 日期格式 **/
	static SimpleDateFormat				dateFormat	= new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.CHINA);

	/** 系统级别的异常处理器，以便调用 **/
	Thread.UncaughtExceptionHandler	defaultHandler;

	/** 自定义的异常处理器 **/
	Thread.UncaughtExceptionHandler	uncaughtHandler;

	private CBBugReporter() {
		uncaughtHandler = new BugReportUncaughtHandler(this);
		prefs = CBFramework.getApplication()
				.getSharedPreferences("bugreport", Context.MODE_PRIVATE);
		// This is read here, before initialization() replaces it, so it holds the handler that was
		// the default before this reporter's own.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		if (prefs.getBoolean("ISAUTOREPORT", false)
				&& !prefs.getBoolean("ISREPORTED",
						false)){
				// A one-shot listener: the first session event of any kind starts an upload, then
				// the listener removes itself, so it triggers at most one attempt.
				CBMessageCenter.addListener(new CBFrameworkListener.SessionEventListener() {
					@Override
					public void onSessionEvent(int sessionEvent,
							Object message) {
						CBBugReporter.report();
						CBMessageCenter.removeListener(this);
					}
				});
		}
	}
	
	/**
	 * 组合报错信息 
	 * 
	 * @param thread 报错线程
	 * @param error 报错内容
	 * @return 组合后的报错信息
	 * 
	 */
	final String buildReport(Thread thread, Throwable error){
		// Example: thread "main" with id 1 and an exception with message "x" gives the lines
		// threadName:main, threadId:1 and message:x, then "trace:" followed by the printed stack.
		StringBuilder report = new StringBuilder();
		if(thread == null){
			report.append("Thread is null\n");
		}else{
			report.append("threadName:").append(thread.getName()).append("\n");
			report.append("threadId:").append(thread.getId()).append("\n");
		}
		if(error == null){
			report.append("Throwable is null\n");
		}else{
			report.append("message:").append(error.getMessage()).append("\n");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The stack is printed into memory with the platform default charset and decoded back
			// with that same default.
			error.printStackTrace(new PrintStream(out));
			report.append("trace:\n").append(new String(out.toByteArray())).append("\n");
			CBStreamOperator.close(out);
		}
		return report.toString();
	}
	
	/** 保存崩溃日志至本地 **/
	final void saveReport(String report) {
		prefs.edit()
				.putString("BUGREPORT", report)
				.commit();
	}

	/** 将本次保存的错误报告发送至服务器端 **/
	public static void report() {
		// The reporting flag stops a second upload thread while one is running. finally clears it,
		// so a failed attempt still allows a later call.
		if(!INSTANCE.reporting){
			INSTANCE.reporting = true;
			new Thread(){
				@Override
				public void run() {
					try{
						JSONObject json = new JSONObject();
						json.put("REPORTTIME", 
								dateFormat.format(System.currentTimeMillis()));
						json.put("BUGREPORT",getLastBugReport());
						CBComPackage responsePackage = CBCommunicationHelper.businessRequest(
								CBConstant.URL_BUGREPORT, json);
						// Success is decided by CBJSONBusinessUtil.isSuccess on the business
						// payload parsed as JSON. Only then are REPORTTIME and ISREPORTED stored.
						JSONObject body = new JSONObject(new String(responsePackage.getDataPackage().getBusiness()));
						if (body != null && CBJSONBusinessUtil.isSuccess(body)) {
							INSTANCE.prefs
									.edit()
									.putString(
											"REPORTTIME",
											dateFormat.format(System
													.currentTimeMillis()))
									.putBoolean(
											"ISREPORTED",
											true)
									.commit();
						}
					}catch(Exception e){
						// A network or parse failure is only logged and leaves ISREPORTED false,
						// so auto-report tries again on a later launch.
						CBLogger.t(e);
					}finally{
						INSTANCE.reporting = false;
					}
				}
			}.start();
		}
	}

	/** 判断上次错误是否已经发送 **/
	public static boolean isReported() {
		return INSTANCE.prefs.getBoolean("ISREPORTED",
				false);
	}

	/** 返回上次报错信息 **/
	public static String getLastBugReport() {
		return INSTANCE.prefs.getString("BUGREPORT",
				null);
	}

	/** 设置是否启动自动报错功能 **/
	public static void setAutoReport(boolean isAutoReport) {
		INSTANCE.prefs
				.edit()
				.putBoolean("ISAUTOREPORT",
						isAutoReport)
				.commit();
	}

	/** 判断是否启动自动报错功能 **/
	public static boolean isAutoReport() {
		return INSTANCE.prefs.getBoolean(
				"ISAUTOREPORT", false);
	}

	/** 全局初始化，主要设置自定义的Uncaughthandler **/
	public static void initialization() {
		// 将默认的UncaughtExceptionHandler设置为自己的处理器
		Thread.setDefaultUncaughtExceptionHandler(INSTANCE.uncaughtHandler);
	}

	/**
	 * null passes crashes to the previous default handler, an empty string kills the process with
	 * no message, and any other text is toasted for two seconds before the kill.
	 */
	public static void setCrashMsg(String crashMsg) {
		INSTANCE.crashMsg = crashMsg;
	}

}
