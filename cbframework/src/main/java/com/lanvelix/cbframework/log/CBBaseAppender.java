/*
 * Base appender that stores the layout subclasses use to format events.
 */
package com.lanvelix.cbframework.log;

/**
 * 输出适配器基类，持有输出所用的日志格式
 */
public abstract class CBBaseAppender implements CBAppender {

	protected CBLayout layout;

	public CBBaseAppender(CBLayout layout) {
		this.layout = layout;
	}

}
