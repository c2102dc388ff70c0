/*
 * Keeps one process-wide information dialog and one wait dialog, both built for whichever Context
 * was last passed to bindContext. Until bindContext has run, the show and hide methods return
 * without doing anything, because both dialogs are still null. Showing and hiding are posted to a
 * Handler on the main looper, so callers on any thread can use them, and any exception thrown
 * while showing is swallowed. The wait dialog can be tied to a CBTask: when the task is
 * cancelable, the back key or an outside touch cancels it, and completing the task hides the
 * dialog.
 */
package com.lanvelix.cbframework.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;

import com.lanvelix.cbframework.taskexecutor.CBTask;
import com.lanvelix.cbframework.taskexecutor.CBTaskListenerAdapter;

/**
 * 弹出对话框管理器
 * 
 * 本对话框管理器管理两个对话框:一个提示性质的信息对话框和一个耗时操作的等待对话框。 前者仅有一个确定按钮,用于向用户呈现信息,点击确定按钮关闭对话框; 后者若关联的异步任务可取消,则可通过取消对话框来取消该任务
 * 
 * 在使用之前,可通过{@linkplain #bindContext(Context)}绑定Android上下文环境,以保证上下文相关联。
 * 
 * 调用对话框的方法可能处于非UI线程(如网络请求回调方法),因此，对话框的各种显示、隐藏方法均切换至Android默认的UI线程(main thread)中执行。
 */
public enum CBDialogManager {

	INSTANCE;

	private ProgressDialog progressDialog;

	private AlertDialog alertDialog;

	private Handler handler;

	private Context context;

	private CBDialogManager() {
		// Bound to the main looper, so every posted Runnable runs on the UI thread whichever
		// thread posts it.
		handler = new Handler(Looper.getMainLooper());
	}

	public static void bindContext(Context context) {
		// This is a reference comparison, so the dialogs are rebuilt only for a different Context
		// object; passing the same one again keeps the existing dialogs and their current text.
		if (INSTANCE.context != context) {
			INSTANCE.progressDialog = new ProgressDialog(context);
			INSTANCE.alertDialog = new AlertDialog.Builder(context)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			INSTANCE.context = context;
		}
	}

	/**
	 * 显示信息弹窗
	 * 
	 * @param title
	 *            标题
	 * @param message
	 *            信息（支持HTML标签）
	 */
	public static void showMsgDlg(final String title, final String message) {
		// Returns silently when bindContext has not yet built the dialogs.
		if (INSTANCE.alertDialog == null) {
			return;
		}
		INSTANCE.handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					INSTANCE.alertDialog.setTitle(title);
					INSTANCE.alertDialog.setMessage(Html.fromHtml(message));
					// If the dialog is already visible, the new title and message simply replace
					// the old ones instead of showing it a second time.
					if (!INSTANCE.alertDialog.isShowing()) {
						INSTANCE.alertDialog.show();
					}
				} catch (Exception ignored) {
				}
			}
		});
	}

	/**
	 * 显示耗时操作等待框
	 * 
	 * @param message
	 *            对话框信息
	 */
	public static void showWaitDialog(String message) {
		showWaitDialog(message, null);
	}

	/**
	 * 显示耗时操作等待框
	 * <p>
	 * 提供耗时操作的异步任务以允许用户取消该异步任务(注意耗时操作是否可被取消由该任务决定)
	 * 
	 * @param message
	 *            弹窗信息
	 * @param task
	 *            异步任务[可选]
	 * @param <T>
	 *            异步任务泛型
	 */
	public static <T> void showWaitDialog(final String message,
			final CBTask<T> task) {
		if (INSTANCE.progressDialog == null) {
			return;
		}
		// A null task gives a non-cancelable dialog. The cancel settings below are applied on the
		// calling thread; only setMessage and show are posted to the UI thread.
		boolean cancelable = task == null ? false : task.isCancelable();
		INSTANCE.progressDialog.setCanceledOnTouchOutside(cancelable);
		INSTANCE.progressDialog.setCancelable(cancelable);
		if (cancelable) {
			// 加入任务完成监听
			task.addTaskListener(new CBTaskListenerAdapter<T>() {

				@Override
				public void onComplete(int statusCode, T t) {
					// 任务完成后关闭等待框
					CBDialogManager.hideWaitDialog();
					// The listener removes itself after its first completion, so a task that is
					// reused does not pile up listeners from earlier calls.
					task.removeTaskListener(this);
				}

			});
			// 加入键盘返回键取消任务（对于可取消的任务）
			INSTANCE.progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// The back key or a touch outside the dialog cancels the dialog, and
							// that cancels the bound task.
							task.cancel();
						}
					});

		}

		INSTANCE.handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					INSTANCE.progressDialog.setMessage(message);
					if (!INSTANCE.progressDialog.isShowing()) {
						INSTANCE.progressDialog.show();
					}
				} catch (Exception ignored) {
				}
			}
		});
	}

	public static void hideWaitDialog() {
		if (INSTANCE.progressDialog == null) {
			return;
		}
		INSTANCE.handler.post(new Runnable() {

			@Override
			public void run() {
				try {
					// Dismisses only a visible dialog, so calling hide repeatedly or before any
					// show does nothing.
					if (INSTANCE.progressDialog.isShowing()) {
						INSTANCE.progressDialog.dismiss();
					}
				} catch (Exception ignored) {
				}
			}
		});
	}

}
