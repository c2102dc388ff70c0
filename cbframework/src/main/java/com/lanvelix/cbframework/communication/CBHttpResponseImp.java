/*
 * Wraps an Apache HttpResponse together with the client that produced it. The body is read at most
 * once: the first getResponseData call drains the entity, gunzipping it when Content-Encoding is
 * gzip, and caches the bytes. The session ID is taken from the client's cookie store rather than
 * from this response's headers.
 */
package com.lanvelix.cbframework.communication;

import com.lanvelix.cbframework.common.exception.CBCommunicationException;
import com.lanvelix.cbframework.common.exception.CBIOException;
import com.lanvelix.cbframework.common.util.CBStreamOperator;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * {@link CBHttpResponse}的实现
 * 
 * @see CBHttpResponse
 */
public class CBHttpResponseImp implements
		CBHttpResponse {
	private HttpResponse httpResponse;
	
	private DefaultHttpClient httpClient;
	
	private byte[] responseData;
	
	/**
	 * Set in the finally block even when reading fails, so after a failed read every later call
	 * skips reading, finds responseData null and throws.
	 */
	private boolean dataLoaded;
	
	/**
	 * 通过HttpResponse对象，返回和客户端约定的responseData值
	 * 
	 * @param httpResponse
	 *            服务器传回的httpResponse对象
	 */
	public CBHttpResponseImp(HttpResponse httpResponse, DefaultHttpClient httpClient) {
		super();
		this.httpResponse = httpResponse;
		this.httpClient = httpClient;
	}
	
	@Override
	public int getStatusCode() {
		return this.httpResponse.getStatusLine().getStatusCode();
	}
	
	/**
	 * 获取服务器返回的数据对象
	 * 
	 * @return 数据对象
	 * @throws CBCommunicationException
	 *             空输入流时抛出错误
	 */
	@Override
	public byte[] getResponseData() throws CBCommunicationException {
		InputStream inputStream = null;
		if (!dataLoaded) {
			try {
				inputStream = httpResponse.getEntity().getContent();
				// 进行是否需要解压缩判断
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				if (contentEncoding != null
						&& "gzip".equals(contentEncoding.getValue())) {
					inputStream = new GZIPInputStream(inputStream);
				}
				responseData = CBStreamOperator.getInputStreamBytes(inputStream);
			} catch (IllegalStateException e) {
				throw new CBCommunicationException(e, "MPCC011");
			} catch (IOException e) {
				throw new CBCommunicationException(e, "MPCC012");
			} catch (CBIOException e) {
				throw new CBCommunicationException(e, "MPCC013");
			} finally {
				CBStreamOperator.close(inputStream);
				dataLoaded = true;
			}
		}
		if (dataLoaded && responseData == null) {
			throw new CBCommunicationException("MPCC014");
		}
		return responseData;
	}
	
	@Override
	public Header[] getAllHeaders() {
		return httpResponse.getAllHeaders();
	}
	
	@Override
	public String getHeader(String name) {
		Header header = httpResponse.getFirstHeader(name);
		return header != null ? header.getValue() : null;
	}
	
	@Override
	public String getSessionId() {
		String sessionId = null;
		// The cookie store belongs to the client, so this returns the value of the first stored
		// cookie whose name contains "SESSIONID", such as JSESSIONID, or null if there is none.
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		for (Cookie cookie : cookies) {
			if (cookie.getName().indexOf("SESSIONID") != -1 && cookie.getValue() != null) {
				sessionId = cookie.getValue();
				break;
			}
		}
		
		return sessionId;
	}
	
}
