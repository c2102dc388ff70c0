package com.lanvelix.cbframework.security;

import org.json.JSONObject;

/**
 * 握手数据提供器，由应用层提供，其数据随握手请求发送
 */
public interface CBHandshakeDataProvider {
	
	/**
	 * 获取握手数据
	 * @return JSONObject 握手数据
	 */
	public JSONObject getHandshakeData();

}
