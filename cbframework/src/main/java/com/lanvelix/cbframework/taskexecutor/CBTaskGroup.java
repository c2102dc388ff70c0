/*
 * Wraps an ExecutorService and submits each task to it; the Future that submit returns is not
 * kept.
 */
package com.lanvelix.cbframework.taskexecutor;

import java.util.concurrent.ExecutorService;

/**
 * 任务组，在其线程池中执行任务
 */
public class CBTaskGroup {
	
	private ExecutorService executor;
	
	public CBTaskGroup(ExecutorService executor) {
		this.executor = executor;
	}
	
	public void excute(CBTask<?> task) {
		executor.submit(task);
	}

}
