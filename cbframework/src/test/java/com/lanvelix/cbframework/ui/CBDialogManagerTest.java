/*
 * Checks CBDialogManager against a Robolectric activity. A message dialog renders its HTML text
 * and closes on its positive button. A plain wait dialog cannot be cancelled and hides on request.
 * A wait dialog tied to a running task can be cancelled, and cancelling it cancels the task. Each
 * show or hide is followed by idling the main looper before the dialog is read.
 */
package com.lanvelix.cbframework.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.lanvelix.cbframework.CBTestSupport;
import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.taskexecutor.CBTaskExecuteService;
import com.lanvelix.cbframework.taskexecutor.CBTaskListenerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CBDialogManagerTest {

	@Test
	public void showsMessageAndWaitDialogsThatCancelTheirTask() throws Exception {
		CBTestSupport.initFramework();
		// Dialogs need a bound activity context, so a fully set-up activity is bound first.
		CBDialogManager.bindContext(Robolectric.buildActivity(Activity.class).setup().get());
		CBDialogManager.showMsgDlg("Title", "<b>done</b>");
		ShadowLooper.idleMainLooper();
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		// The text "<b>done</b>" shows as "done", so the message is parsed as HTML and not shown
		// raw.
		assertEquals("done", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(alert.isShowing());

		CBDialogManager.showWaitDialog("plain");
		ShadowLooper.idleMainLooper();
		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		// Without a task the wait dialog cannot be cancelled.
		assertFalse(shadowOf(wait).isCancelable());
		CBDialogManager.hideWaitDialog();
		ShadowLooper.idleMainLooper();
		assertFalse(wait.isShowing());

		final StringBuffer calls = new StringBuffer();
		CBTask<String> task = new CBTask<String>(new CBTaskListenerAdapter<String>() {
			@Override
			public void onStart() {
				calls.append("start ");
			}

			@Override
			public void onCancel() {
				calls.append("cancel");
			}
		}, true) {
			@Override
			public String doTask() {
				return null;
			}
		};
		CBTaskExecuteService.excute(task);
		// The assertions keep using the earlier ProgressDialog instance, so showing the dialog
		// again reuses it and now makes it cancellable.
		CBDialogManager.showWaitDialog("loading", task);
		ShadowLooper.idleMainLooper();
		assertTrue(wait.isShowing());
		assertTrue(shadowOf(wait).isCancelable());
		// Cancelling only after onStart ensures the task is running; the listener then logs
		// exactly "start cancel" and the dialog hides.
		CBTestSupport.waitFor(() -> calls.length() > 0);
		wait.cancel();
		CBTestSupport.waitFor(() -> !wait.isShowing());
		assertEquals("start cancel", calls.toString());
	}
}
