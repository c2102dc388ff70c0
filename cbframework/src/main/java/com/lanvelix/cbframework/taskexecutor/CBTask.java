/*
 * Runs one unit of work as a Callable and reports its outcome to listeners on the main thread.
 * call moves the task from ready to running and runs doTask; a non-null result finishes it at
 * once, while null leaves it running until success, error, cancel or timeout is called later. Each
 * of those sets a state and posts the single dispatcher Runnable, which turns the state into
 * listener callbacks and, for a final state, fires onComplete and removes the task from
 * CBTaskExecuteService. A positive timeout posts the same dispatcher with a delay, ending a task
 * still running by then.
 */
package com.lanvelix.cbframework.taskexecutor;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class CBTask<T> implements Callable<Void> {
	
	/**
	 * A shared task whose doTask returns null and which has no timeout, so after call it stays
	 * running until cancel ends it.
	 */
	public static final CBTask<Void> NULL_CANCELABLE_TASK = new CBTask<Void>(){

		@Override
		public boolean isCancelable() {
			return true;
		}
		
		public Void nullResult() {
			return null;
		}

		@Override
		public Void doTask() {
			return nullResult();
		}
		
	};
	
	private static Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Milliseconds, as given to Handler.postDelayed; zero or less means no timeout.
	 */
	protected long timeout;
	
	/**
	 * Defaults to false; cancel is ignored unless this is true.
	 */
	private boolean cancelable;
	
	/**
	 * CopyOnWriteArrayList lets callbacks add or remove listeners while a notify loop is
	 * iterating.
	 */
	private List<CBTaskListener<T>> listeners = new CopyOnWriteArrayList<CBTaskListener<T>>();
	
	private Exception exception;
	
	private T result;

	private String taskId = UUID.randomUUID().toString();
	
	/**
	 * onComplete receives the final value, e.g. -1000 after success(result) or -200 after cancel.
	 */
	private static final int TASK_STATE_READY = -1;
	private static final int TASK_STATE_RUNNING = -2;
	private static final int TASK_STATE_ERROR = 1;
	private static final int TASK_STATE_SUCCESS = 0;
	private static final int TASK_STATE_COMPLETE = -1000;
	private static final int TASK_STATE_CANCELED = -200;
	private static final int TASK_STATE_TIMEOUT = -100;
	
	private int state = TASK_STATE_READY;

	protected void init(CBTaskListener<T> listener,int timeout,String poolName){
		this.timeout = timeout;
		if(listener!=null)addTaskListener(listener);
		if(poolName!=null){
			// With a pool name the task is handed to the pool here, during construction, so it may
			// start before a subclass constructor body has run.
			CBTaskExecuteService.excute(poolName, this);
		}
	}
	
	public CBTask(CBTaskListener<T> listener,int timeout,String poolName) {
		init(listener,timeout, poolName);
	}
	
	public CBTask(CBTaskListener<T> listener,int timeout) {
		init(listener, timeout, null);
	}

	public CBTask(int timeout,boolean cancelable) {
		init(null, timeout, null);
		this.cancelable = cancelable;
	}

	public CBTask(CBTaskListener<T> listener,boolean cancelable) {
		init(listener, 0, null);
		this.cancelable = cancelable;
	}
	
	public CBTask(CBTaskListener<T> listener) {
		init(listener, 0, null);
	}
	
	public CBTask(int timeout) {
		init(null, timeout, null);
	}
	
	public CBTask(String poolName) {
		init(null, 0, poolName);
	}
	
	public CBTask() {
		init(null, 0, null);
	}
	
	public void addTaskListener(CBTaskListener<T> listener){
		listeners.add(listener);
	}

	public void removeTaskListener(CBTaskListener<T> listener){
		listeners.remove(listener);
	}
	
	public void setTimeout(int timeout){
		this.timeout = timeout;
	}
	
	public void setCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}
	
	public boolean isCancelable(){
		return cancelable;
	}
	
	public void clearTaskListener(){
		listeners.clear();
	}
	
	public abstract T doTask();
	
	@Override
	public final Void call() {
		// Only a ready task runs, so a second call does nothing.
		if(state==TASK_STATE_READY){
			state = TASK_STATE_RUNNING;
			notifyStart();
			if(timeout>0){
				mainHandler.postDelayed(dispatcher, timeout);
			}
			T result = doTask();
			if(result!=null)success(result);
		}
		return null;
	}
	
	/**
	 * notifyResult true finishes the task; false delivers an intermediate result and keeps it
	 * running. Ignored unless running, so further calls do nothing until the dispatcher has
	 * handled this one.
	 */
	public void success(T result, boolean notifyResult){
		if(state==TASK_STATE_RUNNING){
			this.result = result;
			state = notifyResult?TASK_STATE_COMPLETE:TASK_STATE_SUCCESS;
			mainHandler.post(dispatcher);
		}
	}
	
	public void success(T result){
		success(result, true);
	}
	
	public void cancel(){
		if(cancelable&&state==TASK_STATE_RUNNING){
			state = TASK_STATE_CANCELED;
			mainHandler.post(dispatcher);
		}
	}
	
	public void timeout(){
		if(state==TASK_STATE_RUNNING){
			state = TASK_STATE_TIMEOUT;
			mainHandler.post(dispatcher);
		}
	}
	
	public void error(Exception e){
		if(state==TASK_STATE_RUNNING){
			this.exception = e;
			state = TASK_STATE_ERROR;
			mainHandler.post(dispatcher);
		}
	}
	
	private Runnable dispatcher = new Runnable() {
		
		@Override
		public synchronized void run() {
			// Once a final state has been handled, finished stays true, so any later post of the
			// dispatcher does nothing.
			if(!finished){
				finished = true;
				switch (state) {
				case TASK_STATE_SUCCESS:
					// After an intermediate result the task returns to running and the timeout
					// restarts; e.g. with timeout 5000 and a result at 3000 ms, the timeout now
					// falls at 8000 ms unless another result comes first.
					notifySuccess();
					finished = false;
					state = TASK_STATE_RUNNING;
					mainHandler.removeCallbacks(dispatcher);
					if(timeout>0){
						mainHandler.postDelayed(dispatcher, timeout);
					}
					break;
				case TASK_STATE_ERROR:
					notifyError();
					break;
				// still running when the delayed dispatch fires: treat as timeout
				case TASK_STATE_RUNNING:
					state = TASK_STATE_TIMEOUT;
				case TASK_STATE_TIMEOUT:
					notifyTimeout();
					break;
				case TASK_STATE_CANCELED:
					notifyCancel();
					break;
				case TASK_STATE_COMPLETE:
					notifySuccess();
				default:
					break;
				}
				// Only final states reach here with finished still true; removing callbacks drops
				// a pending timeout post before onComplete.
				if(finished){
					mainHandler.removeCallbacks(dispatcher);
					CBTaskExecuteService.removeTask(taskId);
					notifyComplete();
				}
			}
		}
	};
	
	private void notifyStart(){
		for(CBTaskListener<T> listener:listeners){
			listener.onStart();
		}
	}
	

	private void notifySuccess(){
		for(CBTaskListener<T> listener:listeners){
			listener.onSuccess(result);
		}
	}
	
	private void notifyError(){
		for(CBTaskListener<T> listener:listeners){
			listener.onError(exception);
		}
	}
	
	private void notifyTimeout(){
		for(CBTaskListener<T> listener:listeners){
			listener.onTimeout();
		}
		
	}
	private void notifyCancel(){
		for(CBTaskListener<T> listener:listeners){
			listener.onCancel();
		}
	}

	private void notifyComplete(){
		for(CBTaskListener<T> listener:listeners){
			// result holds the last value passed to success, or null if there was none.
			listener.onComplete(state, result);
		}
	}
	
	private boolean finished;

	public String getTaskId() {
		return taskId;
	}
	
}
