package com.lanvelix.cbframework.log;

/**
 * 输出适配器
 */
public interface CBAppender {
	
	/**
	 * 消息输出
	 */
	public void doAppend(final CBLoggingEvent event);
	
	/**
	 * 消息输出结束
	 */
	public void close();

}
