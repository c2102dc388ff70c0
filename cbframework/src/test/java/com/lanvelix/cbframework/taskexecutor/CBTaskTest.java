/*
 * Runs CBTask instances through CBTaskExecuteService and checks the order of their listener
 * callbacks. The Log listener appends each callback as a string and keeps the thread name seen in
 * onStart. Tests block on Log.await until enough entries exist. The first test covers the default
 * pool and named groups, success or error each followed by one complete state, partial results
 * before the final one, and silence after cancel. The second test moves the paused main looper
 * clock to fire a timeout, and cancels a task before and during its run.
 */
package com.lanvelix.cbframework.taskexecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanvelix.cbframework.CBTestSupport;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CBTaskTest {

	/** Records every callback with the thread that ran the task. */
	static class Log extends CBTaskListenerAdapter<String> {
		/**
		 * Callbacks add entries from other threads while the test thread polls and reads the list,
		 * so a copy-on-write list is used.
		 */
		final List<String> calls = new CopyOnWriteArrayList<String>();
		String thread;

		@Override
		public void onStart() {
			// The name recorded here is the executing thread's, which the tests use to tell pools
			// and groups apart.
			thread = Thread.currentThread().getName();
		}

		@Override
		public void onSuccess(String result) {
			calls.add("success " + result);
		}

		@Override
		public void onError(Exception e) {
			calls.add("error " + e.getMessage());
		}

		@Override
		public void onCancel() {
			calls.add("cancel");
		}

		@Override
		public void onTimeout() {
			calls.add("timeout");
		}

		@Override
		public void onComplete(int state, String result) {
			calls.add("complete " + state);
		}

		/**
		 * Polls through CBTestSupport.waitFor until at least count entries exist, then returns the
		 * list's text, for example "[success a, complete -1000]".
		 */
		String await(final int count) throws Exception {
			CBTestSupport.waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return calls.size() >= count;
				}
			});
			return calls.toString();
		}
	}

	/**
	 * When error is given, doTask reports it through error(...) before returning; the expected log
	 * then shows "error x" and complete state 1 with no success entry.
	 */
	static CBTask<String> task(Log log, final String result, final Exception error) {
		return new CBTask<String>(log, true) {
			@Override
			public String doTask() {
				if (error != null) {
					error(error);
				}
				return result;
			}
		};
	}

	@Test
	public void runsInPoolsAndEndsOnceWithSuccessOrError() throws Exception {
		CBTestSupport.initFramework();
		Log log = new Log();
		CBTaskExecuteService.excute(task(log, "a", null));
		assertEquals("[success a, complete -1000]", log.await(2));
		// Keeps the thread name up to its last '-', so "a-b-1" gives "a-b". The next check uses it
		// as the default pool's prefix to show that the "templateupdate" group runs on other
		// threads.
		String pool = log.thread.substring(0, log.thread.lastIndexOf('-'));

		log = new Log();
		CBTaskExecuteService.excute("templateupdate", task(log, null, new Exception("x")));
		assertEquals("[error x, complete 1]", log.await(2));
		assertFalse(log.thread, log.thread.startsWith(pool));

		// A single thread named "mine" lets log3.thread prove that the task ran in this group.
		CBTaskExecuteService.addTaskGroup("mine", new CBTaskGroup(Executors.newSingleThreadExecutor(r -> new Thread(r, "mine"))));
		Log log3 = new Log();
		CBTask<String> partial = task(log3, null, null);
		CBTaskExecuteService.excute("mine", partial);
		// Partial results are pushed only once doTask has started on that thread.
		CBTestSupport.waitFor(() -> "mine".equals(log3.thread));
		// With false the result is delivered without completing the task, so success("2") still
		// reaches the listener and only then adds complete -1000.
		partial.success("1", false);
		assertEquals("[success 1]", log3.await(1));
		partial.success("2");
		assertEquals("[success 1, success 2, complete -1000]", log3.await(3));
		partial.cancel();
		partial.success("3");
		// Idling the main looper flushes anything success("3") might have posted, so the count
		// staying at 3 shows that nothing arrived after cancel.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, log3.calls.size());
	}

	@Test
	public void timesOutOrIsCancelled() throws Exception {
		CBTestSupport.initFramework();
		Log log = new Log();
		final CountDownLatch running = new CountDownLatch(1);
		CBTask<String> slow = new CBTask<String>(log, true) {
			@Override
			public String doTask() {
				running.countDown();
				return null;
			}
		};
		// The 500 ms is measured on Robolectric's paused main looper clock, so it advances only
		// through idleFor.
		slow.setTimeout(500);
		CBTaskExecuteService.excute(slow);
		// the timeout is posted before doTask runs, at the clock's time then
		assertTrue(running.await(10, TimeUnit.SECONDS));
		// 400 ms is short of the timeout, so no callback may have fired yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(log.calls.isEmpty());
		// The extra 100 ms reaches 500 ms and fires onTimeout, followed by complete state -100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("[timeout, complete -100]", log.await(2));

		Log log2 = new Log();
		CBTask<String> stuck = task(log2, null, null);
		// A cancel before excute still lets onStart run, which the wait on log2.thread relies on.
		// The log then holds a single cancel followed by complete -200.
		stuck.cancel();
		CBTaskExecuteService.excute(stuck);
		CBTestSupport.waitFor(() -> log2.thread != null);
		stuck.cancel();
		assertEquals("[cancel, complete -200]", log2.await(2));
	}
}
