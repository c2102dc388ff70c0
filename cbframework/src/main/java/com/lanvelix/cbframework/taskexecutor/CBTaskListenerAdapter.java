/*
 * Gives every CBTaskListener callback an empty body, so a subclass overrides only the callbacks it
 * needs.
 */
package com.lanvelix.cbframework.taskexecutor;

public abstract class CBTaskListenerAdapter<T> implements CBTaskListener<T> {

	@Override
	public void onStart() {
	}

	@Override
	public void onProgress(int progress) {
	}

	@Override
	public void onSuccess(T result) {
	}

	@Override
	public void onError(Exception e) {
	}

	@Override
	public void onTimeout() {
	}
	
	@Override
	public void onCancel() {
	}

	@Override
	public void onComplete(int state,T result) {
	}
	
}
