package com.lanvelix.cbframework.communication;

import com.lanvelix.cbframework.common.exception.CBCommunicationException;
import com.lanvelix.cbframework.common.exception.CBException;
import com.lanvelix.cbframework.common.exception.CBIOException;

import java.io.OutputStream;
import java.net.URI;

/**
 * HTTP请求
 */
public interface CBHttpRequest {
    
	/**
	 * 进行请求
	 * 
	 * @return 请求响应结果对象
	 * @throws CBCommunicationException
	 *             通信错误时抛出此异常
	 */
	public CBHttpResponse dataRequest() throws CBCommunicationException, CBException;
	
	/**
	 * 进行流请求，并设置流请求的流进度监听器
	 * 
	 * @param destOutputStream
	 *            请求结果输出流对象
	 * @param streamRequestListener
	 *            流请求监听器
	 * @throws CBCommunicationException
	 *             通信错误时抛出此异常
	 * @throws CBIOException
	 *             写入文件错误时抛出此异常
	 */
	public void streamRequest(OutputStream destOutputStream, CBStreamRequestListener streamRequestListener)
	    throws CBCommunicationException, CBIOException;
	
	/**
	 * 进行文件请求，请求结果存储到指定文件，需设置流请求的流进度监听器
	 * 
	 * @param filePath
	 *            文件保存路径
	 * @param streamRequestListener
	 *            流请求监听器
	 * @throws CBCommunicationException
	 *             通信错误时抛出此异常
	 * @throws CBIOException
	 *             写入文件错误时抛出此异常
	 */
	public void fileRequest(String filePath, CBStreamRequestListener streamRequestListener)
	    throws CBCommunicationException, CBIOException;
	/**
	 * 如果还未返回结果将请求丢弃
	 */
	public void abort();
	
	/**
	 * 判断请求是否已被取消
	 * 
	 * @return true-请求已被取消；false-请求未被取消
	 */
	public boolean isAborted();
	
	/**
	 * 获取请求地址
	 * 
	 * @return 请求地址
	 */
	public URI getURI();
	
}
