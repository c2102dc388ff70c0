package com.lanvelix.cbframework.communication;

import com.lanvelix.cbframework.common.exception.CBCommunicationException;
import com.lanvelix.cbframework.common.exception.CBIOException;

import org.apache.http.Header;

/**
 * 应用层对http请求结果的封装，定义获取服务器返回得到的结果
 */
public interface CBHttpResponse {
	/**
	 * 获取响应码
	 * 
	 * @return 响应码
	 */
	public int getStatusCode();

	/**
	 * 获取服务器返回的数据对象
	 * 
	 * @return 数据对象
	 * @throws CBIOException
	 *             IO异常时抛出错误
	 * @throws CBCommunicationException
	 *             空输入流时抛出错误
	 */
	public byte[] getResponseData() throws CBIOException,
			CBCommunicationException;

	/**
	 * 获取响应header
	 * 
	 * @return 响应header
	 */
	public Header[] getAllHeaders();

	/**
	 * 获取SessionId
	 * 
	 * @return sessionId
	 */
	public String getSessionId();

	/**
	 * 获取响应header
	 * 
	 * @param name
	 *            header名字
	 * @return header值，若头不存在，则值为null
	 */
	public String getHeader(String name);
}
