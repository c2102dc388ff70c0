/*
 * Routes tasks to named task groups held in a concurrent map. The enum constructor adds a
 * "default" group backed by a cached thread pool. An unknown group name logs an error and falls
 * back to "default".
 */
package com.lanvelix.cbframework.taskexecutor;

import com.lanvelix.cbframework.log.CBLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * 任务执行服务，按任务组名分派任务，"default"任务组始终存在。
 */
public enum CBTaskExecuteService {
	INSTANCE;
	
	private Map<String, CBTaskGroup> taskGroups = new ConcurrentHashMap<String, CBTaskGroup>();
	
	CBTaskExecuteService() {
		taskGroups.put("default", new CBTaskGroup(Executors.newCachedThreadPool()));
	}
	
	/**
	 * 在"default"任务组中执行任务
	 * @param task 任务
	 */
	public static void excute(CBTask<?> task) {
		excute("default", task);
	}
	
	/**
	 * 在指定任务组中执行任务，任务组不存在时在"default"任务组中执行
	 * @param poolName 任务组名
	 * @param task 任务
	 */
	public static void excute(String poolName, CBTask<?> task) {
		// ConcurrentHashMap rejects a null key, so a null poolName throws NullPointerException
		// here.
		CBTaskGroup group = INSTANCE.taskGroups.get(poolName);
		if (group == null) {
			CBLogger.e("任务组不存在:" + poolName);
			group = INSTANCE.taskGroups.get("default");
		}
		group.excute(task);
	}
	
	/**
	 * 添加任务组，同名任务组被替换
	 * @param name 任务组名
	 * @param group 任务组
	 */
	public static void addTaskGroup(String name, CBTaskGroup group) {
		// Adding a group named "default" also replaces the fallback group.
		INSTANCE.taskGroups.put(name, group);
	}
	
	/**
	 * 移除已结束的任务；任务交给任务组后不在此保存，无需移除
	 * @param taskId 任务ID
	 */
	public static void removeTask(String taskId) {
	}

}
