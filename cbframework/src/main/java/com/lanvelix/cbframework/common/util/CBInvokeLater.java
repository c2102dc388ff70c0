/*
 * Posts tasks to the main thread's looper, immediately or after a delay, creating a new Handler on
 * each call.
 */
package com.lanvelix.cbframework.common.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 在主线程中执行任务
 */
public class CBInvokeLater {

	public static void post(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static void postDelayed(Runnable task, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
	}
}
