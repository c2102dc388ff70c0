package com.lanvelix.cbframework.communication;

/**
 * 流请求监听器
 */
public interface CBStreamRequestListener {
	
	/**
	 * 数据读取进度
	 * @param total 数据总长度
	 * @param done 已读取的长度
	 */
	public void onData(long total, long done);

}
