package com.lanvelix.cbframework.log;

/**
 * 日志格式
 */
public interface CBLayout {
	
	/**
	 * 将日志事件格式化为输出文本
	 */
	public String format(CBLoggingEvent event);

}
