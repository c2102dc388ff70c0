package com.lanvelix.cbframework.security;

/**
 * 会话上下文
 */
public interface CBSessionContext {
	/**
	 * 会话类型：客户端
	 */
	public static final int CONTEXT_TYPE_CLIENT = 0;
	/**
	 * 会话类型：服务端
	 */
	public static final int CONTEXT_TYPE_SERVER = 1;

	/**
	 * @return 获取客户端随机数
	 */
	public String getClientRandom();

	/**
	 * @return 获取服务端随机数
	 */
	public String getServerRandom();

	/**
	 * @return 获取会话id
	 */
	public String getSessionId();
	
	/**
	 * 获取会话类型
	 * @return
	 */
	public int getContextType();

}
