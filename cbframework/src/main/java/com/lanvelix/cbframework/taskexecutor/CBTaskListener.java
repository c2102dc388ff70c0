package com.lanvelix.cbframework.taskexecutor;

public interface CBTaskListener<T> {
	
	/**
	 * 当任务开始执行时回调该方法。
	 */
	void onStart();

	/**
	 * 当任务进行中时回调该方法。
	 * @param progress 进度
	 */
	void onProgress(int progress);
	
	/**
	 * 当任务执行成功后回调该方法。
	 */
	void onSuccess(T result);
	
	/**
	 * 当任务执行中发生异常时回调该方法。
	 * @param e 异常
	 */
	void onError(Exception e);
	
	/**
	 * 当任务未执行失败或者执行成功后进行了取消操作时回调该方法。
	 */
	void onCancel();
	
	/**
	 * 当任务执行过程中发生超时时回调该方法。
	 */
	void onTimeout();
	
	/**
	 * 任务执行完成后回调该方法。<br>
	 * <b>NOTE:对于执行成功的任务，如果用户调用cancel方法，
	 * 	   该任务最终的完成状态为取消状态(-200)</b>
	 */
	void onComplete(int state,T result);
	
}
