package com.lanvelix.cbframework.usercontext;

import com.lanvelix.cbframework.security.CBSessionContext;

import org.json.JSONObject;

/**
 * Session context for one client user. Implementations turn request ciphertext into business data,
 * build response packages and keep a session state from the SESSION_STATE_ codes below. Getters
 * may return null, as the timeout context does for all of them.
 */
public interface CBUserContext extends CBSessionContext {

    /**
     * Key name only; its value equals the constant's own name.
     */
    public final static String 	 USERCONTEXT = "USERCONTEXT";
    
    /**
     * session 状态无意义
     */
    public final static int	     SESSION_STATE_NULLSESSION = 0;  
    
    /**
     * session 未登录
     */
    public final static int	     SESSION_STATE_UNLOGIN = 1;      

    /**
     * session 请求登录
     */
    public final static int		 SESSION_STATE_REQUIRELOGIN = 2;	
    
    /**
     * session 登录成功
     */
    public final static int	     SESSION_STATE_LOGIN = 100;      
    
    /**
     * session 超时无效
     */
    public final static int	     SESSION_STATE_TIMEOUT = 1000;     

    /**
	 * 获取握手数据
	 * @return JSONObject 握手数据
	 * 
	 */
	public JSONObject getHandshakeData();
	
	/**
	 * 获取请求密文对应的业务请求包
	 * @param requestPack 请求密文
	 * @return JSONObject 业务请求包
	 * 
	 */
	public JSONObject getRequestBusiness(String requestPack);
	
	/**
	 * 构造响应密文
	 * @param responseBusiness
	 * @return String 响应密文
	 */
	public String getResponseComPackage(JSONObject responseBusiness);

	 /**
	 * 获取客户端APP版本号
	 * @return String 客户端APP版本号
	 * 
	 */
	public String getClientVersion();
	
   /**
	 * 获取客户端类型
	 * @return String 客户端类型
	 * 
	 */
	public String getClientType();
	
   /**
	 * 获取客户端设备ID
	 * @return String 客户端设备ID
	 * 
	 */
	public String getDeviceId();
	/**
	 * 获取当前会话状态信息
	 * @return int 当前会话状态信息
	 * 
	 */
	public int getSessionState();
	
	/**
	 * 设置当前会话状态信息
	 * 
	 */
	public void setSessionState(int sessionState);
	
	/**
	 * 设置当前用户的角色信息
	 * 
	 */
	public void setRoles(String roles);
	
    /**
     * 为了存入各种数据，以作为以后业务处理的临时数据保存
     */
    public void addSessionData(String name,String value,Object dataObj);
}
