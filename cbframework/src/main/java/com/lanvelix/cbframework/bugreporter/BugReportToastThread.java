/*
 * Shows the reporter's crash message as a short Toast on a thread of its own, which the
 * uncaught-exception handler starts.
 */
package com.lanvelix.cbframework.bugreporter;

import android.os.Looper;
import android.widget.Toast;

import com.lanvelix.cbframework.CBFramework;

class BugReportToastThread extends Thread{

	final BugReportUncaughtHandler	handler;
	
	BugReportToastThread(BugReportUncaughtHandler handler){
		this.handler = handler;
	}
	
	@Override
	public void run() {
		// A Toast needs a Looper on the calling thread, and loop() keeps this thread alive so the
		// Toast can be shown.
		Looper.prepare();
		Toast.makeText(CBFramework.getApplication().getApplicationContext(), handler.reporter.crashMsg, Toast.LENGTH_SHORT).show();
		Looper.loop();
	}
	
}
