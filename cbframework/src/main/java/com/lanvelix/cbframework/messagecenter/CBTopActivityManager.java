/*
 * Holds the activity last passed to onActivityResume and clears it on pause, so CBMessageCenter
 * can serve the foreground screen first.
 */
package com.lanvelix.cbframework.messagecenter;

import android.app.Activity;

public enum CBTopActivityManager {
	INSTANCE;
	private Activity activity;

	public static void onActivityResume(Activity activity) {
		INSTANCE.activity = activity;
	}
	public static void onActivityPause() {
		INSTANCE.activity = null;
	}
	public static Object getTopObject() {
		return INSTANCE.activity;
	}
}
