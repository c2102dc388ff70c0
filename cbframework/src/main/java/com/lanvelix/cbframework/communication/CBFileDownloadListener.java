package com.lanvelix.cbframework.communication;

/**
 * 文件下载监听器
 */
public interface CBFileDownloadListener extends CBStreamRequestListener {
	
	/**
	 * 文件下载完成并已保存到目标路径
	 */
	public void onFinish();

}
