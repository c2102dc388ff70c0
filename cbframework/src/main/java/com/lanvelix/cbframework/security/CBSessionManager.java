/*
 * Keeps the client's single session: random values, session ID parts, keys, a bind key, a
 * second-verification flag and a numeric state that moves through handshake, login and logout.
 * handshake and login send requests through CBCommunicationHelper, then decide success from
 * serverRandom and sessionState, which only updateSession sets from response headers. logout sends
 * its request on a background thread and settles the state under a lock on INSTANCE, which reset
 * also takes. Each step is announced through CBMessageCenter framework events, and the key getters
 * cut eight characters out of the stored random values.
 */
package com.lanvelix.cbframework.security;

import com.lanvelix.cbframework.CBConstant;
import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;
import com.lanvelix.cbframework.common.util.CBAppUtil;
import com.lanvelix.cbframework.common.util.CBDeviceUtil;
import com.lanvelix.cbframework.common.util.CBJSONBusinessUtil;
import com.lanvelix.cbframework.communication.CBCommunicationHelper;
import com.lanvelix.cbframework.communication.CBHttpRequest;
import com.lanvelix.cbframework.communication.CBHttpResponse;
import com.lanvelix.cbframework.log.CBLogger;
import com.lanvelix.cbframework.messagecenter.CBMessageCenter;
import com.lanvelix.cbframework.usercontext.CBUserContext;

import java.util.Locale;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 
 * 会话管理器
 */
public enum  CBSessionManager implements CBSessionContext {
	
	/**
	 * The single enum constant holds every session field; all static methods read and write them
	 * through INSTANCE, so there is one session per process.
	 */
	INSTANCE ;
	
	// @formatter:off
	//=========================================================================
	//		定义
	//=========================================================================
	// @formatter:on

	private String sessionKey; // 会话标识
	/**
	 * Session ID up to its last colon, as set by updateSession and returned by getSessionId.
	 */
	private String sessionIdPrefix; // 会话ID头
	private String clientRandom; // 客户方随机数
	/**
	 * Set together with serverRandom from the Service-Number header, so both hold the same value.
	 */
	private String decryptKey; // 数据解密密钥
	private String serverRandom; // 服务器随机数
	private int sessionState = STATE_NULLSESSION; // 会话状态
	private String bindKey; // 绑定密钥
	/**
	 * Raw text of the NEEDVA header; kept unchanged when a response lacks that header.
	 */
	private String verificationFlag; // 需要进行二次认证标识

	/**
	 * The state values are ordered: code compares with >= STATE_LOGIN to mean logged in or logging
	 * out, >= STATE_UNLOGIN to mean the handshake is done, and < STATE_LOGIN for every state
	 * before login.
	 */
	public static final int STATE_NULLSESSION = 0; // 无会话（初始状态）
	public static final int STATE_HANDSHAKEING = 1; // 正在握手
	public static final int STATE_HANDSHAKEFAILED = 2; // 握手失败
	public static final int STATE_SESSIONTIMEOUT = 3; // 会话无效或会话过期
	public static final int STATE_UNLOGIN = 4; // 已连接，未登录
	public static final int STATE_LOGINING = 5; // 正在登录
	public static final int STATE_LOGIN = 6; // 已登录
	public static final int STATE_LOGOUTING = 7; // 正在注销

	/**
	 * When null, handshake starts from an empty JSON object.
	 */
	private CBHandshakeDataProvider handshakeDataProvider; // 握手数据提供器


	// @formatter:off
	//=========================================================================
	//		外部方法定义：初始化、复位
	//=========================================================================
	// @formatter:on

	/**
	 * 初始化
	 * <p>
	 * <b>描述</b>：初始化会话管理器
	 * </p>
	 */
	public static void initialization(){
		// 初始化相关变量
		INSTANCE.clientRandom = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.CHINA);
		// The client random is a fresh 32-character upper-case hex string from a UUID with hyphens
		// removed; clearing serverRandom means a later handshake counts as successful only if
		// updateSession stores a new Service-Number value.
		INSTANCE.serverRandom = null;
		INSTANCE.decryptKey = null;
		INSTANCE.sessionKey = null;
		INSTANCE.sessionState = STATE_NULLSESSION;
	}

	/**
	 * 复位<br>
	 * <p>
	 * <b>描述</b>：将会话管理器复位到初始状态，已登录时先发起注销
	 * </p>
	 */
	public static void reset(){
		// logout only starts a background thread and returns at once; the state is then forced to
		// NULLSESSION, and the logout thread, finding the state no longer LOGOUTING, leaves it
		// there.
		if (INSTANCE.sessionState >= STATE_LOGIN) { // 如果已经登录，需要注销
			logout();
		}

		synchronized (INSTANCE) {
			INSTANCE.sessionState = STATE_NULLSESSION;
		}

		// 广播框架复位事件
		CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_SESSIONRESET);
	}


	// @formatter:off
	//=========================================================================
	//		外部方法定义：业务
	//=========================================================================
	// @formatter:on

	/**
	 * 向服务器发起握手请求并广播握手结果事件<br>
	 */
	public static void handshake(){
		JSONObject businessResult = null;
		try {
			// The state is set before the start event, so listeners and getHandshakeState already
			// see the handshake as in progress.
			INSTANCE.sessionState = STATE_HANDSHAKEING;

			// 广播事件：握手中
			CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_HANDSHAKESTART);

			// 网络状态判断
			if (CBFramework.getCurrentNetworkState() > CBFramework.STATE_NET_NULL) { // 网络可用
				// 构建请求数据包
				JSONObject businessJson;
				if (INSTANCE.handshakeDataProvider != null) {
					// The provider's data is parsed from its text into a new object, so the fields
					// added below go into this copy.
					businessJson = new JSONObject(INSTANCE.handshakeDataProvider.getHandshakeData().toString());
				}else{
					businessJson = new JSONObject();
				}
				// These four keys overwrite any provider fields of the same name.
				businessJson.put("cr", INSTANCE.clientRandom);
				businessJson.put("clientType", CBDeviceUtil.getDeviceType());
				businessJson.put("clientVersion", CBAppUtil.getAppVersionName());
				businessJson.put("deviceId", "");

				// 发送握手请求
				CBComPackage responsePackage = CBCommunicationHelper.businessRequest(CBConstant.URL_HANDSHAKE, businessJson, CBDataPackage.FLAG_ENCRYPT_CBRSA);
				businessResult = new JSONObject(new String(responsePackage.getDataPackage().getBusiness()));

				// The response body alone does not decide success: serverRandom is set only by
				// updateSession from the Service-Number header, so a response without it leaves
				// the handshake failed.
				if (INSTANCE.serverRandom == null) { // 服务器随机数为空，握手失败
					INSTANCE.sessionState = STATE_HANDSHAKEFAILED;
				}else{
					// 保存握手成功后服务器返回的绑定密钥
					INSTANCE.sessionState = STATE_UNLOGIN; // 握手成功，处于未登录状态
					// optString with a null default leaves bindKey null when UUIDKEY is absent.
					INSTANCE.bindKey = businessResult.optString("UUIDKEY", null);
				}

			} else { // 网络以断开,握手失败
				INSTANCE.sessionState = STATE_HANDSHAKEFAILED;
				businessResult = CBJSONBusinessUtil.getErrorBusiness("", "");
			}
		} catch (Exception e) {
			// Any exception, from the request or from parsing the reply, marks the handshake
			// failed and replaces the result with an error business object.
			INSTANCE.sessionState = STATE_HANDSHAKEFAILED;
			businessResult = CBJSONBusinessUtil.getErrorBusiness("", "");
		}

		// 握手结果事件参数（参数一：0 握手成功，1：握手失败）
		// 如果握手失败可根据业务json判断失败原因
		int eventId;
		int paramHandshakeResult;
		// Reading the state here means every failure path, including the catch, leads to the
		// failed event.
		if (INSTANCE.sessionState == STATE_UNLOGIN) { // 经过握手后已经处于未登录状态，说明握手成功
			eventId = CBMessageCenter.EVENT_HANDSHAKESUCCESS;
			paramHandshakeResult = CBConstant.STATE_DONE;
		}else{ // 否则握手失败
			eventId = CBMessageCenter.EVENT_HANDSHAKEFAILED;
			paramHandshakeResult = CBConstant.STATE_FAILED;
		}

		// The specific success or failure event carries the business JSON; the general
		// EVENT_HANDSHAKE that follows carries only the done or failed code.
		CBMessageCenter.riseFrameworkEvent(eventId, businessResult);
		CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_HANDSHAKE,
				paramHandshakeResult);
	}

	/**
	 * 登录<br>
	 * <p>
	 * <b>描述</b>：发送登录请求，广播登录结果事件并返回业务结果。
	 * </p>
	 */
	public static JSONObject login(JSONObject businessJson){
		JSONObject businessResult = null;

		// Only STATE_UNLOGIN sends a request; every other state returns an error business object
		// without network traffic, though the result event below is still raised.
		switch(INSTANCE.sessionState){
			case STATE_NULLSESSION: // 无会话，直接返回错误
			case STATE_SESSIONTIMEOUT: // 会话无效，直接返回错误
				businessResult = CBJSONBusinessUtil.getErrorBusiness("", "");
			break;

			case STATE_UNLOGIN: // 已连接，未登录

				try {
					if (CBFramework.getCurrentNetworkState() > CBFramework.STATE_NET_NULL) { // 网络可用
						// The state changes only when the network is up, so with no network it
						// stays UNLOGIN and login can be tried again.
						INSTANCE.sessionState = STATE_LOGINING; // 标识当前状态为登录中
						
						// 广播事件：登录中
						CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_LOGINSTART);
						
						// 发送登录请求
						CBComPackage responsePackage = CBCommunicationHelper.businessRequest(CBConstant.URL_LOGIN, businessJson);
						// login never sets STATE_LOGIN itself; the state becomes LOGIN only if
						// updateSession sets it from a sessionState header, which the check below
						// reads.
						businessResult = new JSONObject(new String(responsePackage.getDataPackage().getBusiness(), "UTF-8"));
					}else{ // 网络不可用
						businessResult = CBJSONBusinessUtil.getErrorBusiness("", "");
					}
					
				} catch (Exception e) {
					// Restoring UNLOGIN after any failure lets a later login start again; without
					// it the state would stay LOGINING and later calls would hit the LOGINING
					// error branch.
					INSTANCE.sessionState = STATE_UNLOGIN;
					businessResult = CBJSONBusinessUtil.getErrorBusiness("", "");
				}
			break;

			case STATE_LOGINING: // 登录中，直接返回错误
				businessResult = CBJSONBusinessUtil.getErrorBusiness("", "");
			break;

			case STATE_LOGIN: // 已登录，直接返回错误
				businessResult = CBJSONBusinessUtil.getErrorBusiness("", "");
			break;

			default: // 不支持的会话状态，直接返回错误
				businessResult = CBJSONBusinessUtil.getErrorBusiness("", "");
			break;
		}
		
		// 结果事件
		if (INSTANCE.sessionState == STATE_LOGIN) { // 如果登录状态
			CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_LOGINSUCCESS, businessResult);
		}else{ // 未登录
			CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_LOGINFAILED, businessResult);
		}
		
		return businessResult;
	}

	/**
	 * 广播取消登录事件<br>
	 * <p>
	 * <b>描述</b>：会话状态为正在登录时广播取消登录事件
	 * </p>
	 */
	public static void cancelLogin(){
		// Only the event is raised; the state and any running request are left as they are.
		if (INSTANCE.sessionState == STATE_LOGINING) { // 只有会话状态为正在登录时取消请求
			CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_LOGINCANCELED);
		}
	}

	/**
	 * 注销登录<br>
	 * <p>
	 * <b>描述</b>：在后台线程中发送注销请求，通过框架事件返回注销结果。
	 * </p>
	 */
	public static void logout(){
		// Every state below LOGIN, including handshaking or logging in, is reported as logged out
		// at once with no request; a call while already LOGOUTING does nothing.
		if (INSTANCE.sessionState < STATE_LOGIN) { // 如果未登录，直接广播注销成功
			CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_LOGOUTSUCCESS);
		} else if (INSTANCE.sessionState == STATE_LOGIN) { // 当前已登录，需要注销登录状态
			// Setting LOGOUTING before starting the thread lets a second logout call and
			// cancelLogout see the logout in progress.
			INSTANCE.sessionState = STATE_LOGOUTING; // 标识当前状态为注销中

			// 广播事件：注销中
			CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_LOGOUTSTART);

			// 启动线程访问服务器
			new Thread() {
				@Override
				public void run() {
					// Failure is the default: it stays unless the network is up, the request
					// returns and its business JSON reports success.
					int eventId = CBMessageCenter.EVENT_LOGOUTFAILED; // 注销失败

					try {
						if (CBFramework.getCurrentNetworkState() > CBFramework.STATE_NET_NULL) { // 网络可用
							CBComPackage responsePackage = CBCommunicationHelper.businessRequest(CBConstant.URL_LOGOUT, null);

							JSONObject businessJson = new JSONObject(new String(responsePackage.getDataPackage().getBusiness()));
							if (CBJSONBusinessUtil.isSuccess(businessJson)) { // 注销成功
								eventId = CBMessageCenter.EVENT_LOGOUTSUCCESS;
							}
						}
					} catch (Exception e) {
						CBLogger.t(e);
					}

					// Same lock as reset: if reset moved the state away from LOGOUTING during the
					// request, it is left alone; otherwise success drops to UNLOGIN and failure
					// restores LOGIN.
					synchronized (INSTANCE) {
						if (INSTANCE.sessionState == STATE_LOGOUTING) { // 注销期间复位过则保持复位状态
							if (eventId == CBMessageCenter.EVENT_LOGOUTSUCCESS) { // 注销成功
								INSTANCE.sessionState = STATE_UNLOGIN;
							}else{ // 注销失败，回到登录状态
								INSTANCE.sessionState = STATE_LOGIN;
							}
						}
					}

					// The result event is raised outside the lock, even when reset has already
					// changed the state.
					CBMessageCenter.riseFrameworkEvent(eventId);
				}
			}.start();
		}
	}

	/**
	 * 广播取消注销事件<br>
	 * <p>
	 * <b>描述</b>：会话状态为正在注销时广播取消注销事件
	 * </p>
	 */
	public static void cancelLogout(){
		if (INSTANCE.sessionState == STATE_LOGOUTING) { // 只有会话状态为正在注销时取消请求
			CBMessageCenter.riseFrameworkEvent(CBMessageCenter.EVENT_LOGOUTCANCELED);
		}
	}


	// @formatter:off
	//=========================================================================
	//		外部方法定义：其他操作
	//=========================================================================
	// @formatter:on

	/**
	 * 获取会话标识
	 * <p>
	 * <b>描述</b>：获取会话管理器缓存的会话标识
	 * </p>
	 * 
	 * @return 当前会话标识
	 */
	public static String getSessionkey(){
		return INSTANCE.sessionKey;
	}

	/**
	 * 从返回的结果中更新会话信息<br>
	 * <p>
	 * <b>描述</b>：从返回的结果中更新会话信息，主要是返回结果包含的header中的会话信息，包括会话状态和会话标识。
	 * </p>
	 * 
	 * @param request 请求对象
	 * @param response 应答对象
	 * @throws CBInvalidParameterException
	 */
	public static synchronized void updateSession(CBHttpRequest request, CBHttpResponse response)
			throws CBInvalidParameterException{
		// Both arguments are checked, though only response is read below.
		if (request == null || response == null) {
			throw new CBInvalidParameterException("MPCC001");
		} else {
			// 获取会话信息
			String sessionId = response.getSessionId();
			// Worked example: for "ABCDEFGHIJKL:x" the colon is at 12, the prefix is
			// "ABCDEFGHIJKL" and the key is substring(3, 11), "DEFGHIJK"; with no colon the whole
			// ID is the prefix.
			int suffixIndex = sessionId.lastIndexOf(":"); // 去掉后缀
			if (suffixIndex == -1) {
				suffixIndex = sessionId.length();
			}

			INSTANCE.sessionIdPrefix = sessionId.substring(0, suffixIndex);
			// The key is the eight characters ending one before the cut, so at least nine
			// characters must precede the cut or substring throws StringIndexOutOfBoundsException.
			INSTANCE.sessionKey = sessionId.substring(suffixIndex - 9, suffixIndex - 1);

			String sessionStateString = response.getHeader("sessionState");
			// A response without a sessionState header leaves the current state unchanged.
			if (sessionStateString != null) {
				int sessionState;
				try {
					int sessionServiceCode = Integer.parseInt(sessionStateString);
					// Unknown codes and unparseable text both fall to SESSIONTIMEOUT, after which
					// login returns an error and getHandshakeState reports no handshake.
					switch (sessionServiceCode) {
						case CBUserContext.SESSION_STATE_UNLOGIN: { // 有效会话
							sessionState = STATE_UNLOGIN;
							break;
						}

						case CBUserContext.SESSION_STATE_LOGIN: { // 会话处于登录状态
							sessionState = STATE_LOGIN;
							break;
						}

						case CBUserContext.SESSION_STATE_TIMEOUT: { // session无效或过期
							sessionState = STATE_SESSIONTIMEOUT;
							break;
						}

						default: {
							sessionState = STATE_SESSIONTIMEOUT;
							break;
						}
					}
				} catch (Exception e) {
					sessionState = STATE_SESSIONTIMEOUT;
				}
				INSTANCE.sessionState = sessionState;
			}

			// 获取需不需要二次认证
			String strNeedVA = response.getHeader("NEEDVA");
			if (strNeedVA != null) {
				INSTANCE.verificationFlag = strNeedVA;
			}

			Header[] headers = response.getAllHeaders();
			// Only the first header named exactly Service-Number is used, compared
			// case-sensitively; without one the stored random values keep their previous values.
			for (Header h : headers) { // 遍历查找服务器随机数
				String name = h.getName();
				String value = h.getValue();

				if (name.equals("Service-Number")) {
					INSTANCE.serverRandom = value;
					INSTANCE.decryptKey = value;
					break;
				}
			}
		}
	}

	/**
	 * 获取数据加密密钥<br>
	 * 
	 * @return 数据加密密钥key
	 */
	public static String getCRKey(){
		// getCRKey slices the client random from initialization, and throws NullPointerException
		// if initialization has not run.
		return INSTANCE.sliceKey(INSTANCE.clientRandom);
	}

	/**
	 * 获取客户端数据解密密钥<br>
	 * 
	 * @return 数据解密密钥key
	 */
	public static String getDESRKey(){
		// decryptKey and serverRandom hold the same header value, so getDESRKey and getENSRKey
		// return the same slice.
		return INSTANCE.sliceKey(INSTANCE.decryptKey);
	}

	/**
	 * 获取服务端数据加密密钥<br>
	 * 
	 * @return 数据加密密钥key
	 */
	public static String getENSRKey(){
		return INSTANCE.sliceKey(INSTANCE.serverRandom);
	}

	/**
	 * 密钥切片
	 * <p>
	 * <b>描述</b>：原始的密钥为服务器或客户端的随机值，取随机串第5到第12位共8个字符作为密钥
	 * </p>
	 * 
	 * @param originKey 原始密钥
	 * @return 切片后的密钥
	 */
	private String sliceKey(String originKey){
		// Worked example: "0123456789ABCDEF" gives "456789AB"; originKey needs at least 12
		// characters, and null throws NullPointerException.
		return originKey.substring(4, 12);
	}

	/**
	 * 获取会话管理器中的会话状态
	 * 
	 * @return 会话状态代码
	 */
	public static int getSessionState(){
		return INSTANCE.sessionState;
	}

	/**
	 * 获取会话管理器的握手状态<br>
	 * <p>
	 * <b>描述</b>：握手状态为框架API接口中规定的握手状态
	 * </p>
	 * 
	 * @return 握手状态（-1握手未开始，-2正在握手, 0握手成功，1握手失败）
	 */
	public static int getHandshakeState(){
		int handshakeState;
		
		// Mapping: NULLSESSION and SESSIONTIMEOUT give not started, HANDSHAKEING gives in
		// progress, UNLOGIN through LOGOUTING give done, and only HANDSHAKEFAILED reaches the
		// failed branch.
		if (INSTANCE.sessionState == STATE_NULLSESSION || INSTANCE.sessionState == STATE_SESSIONTIMEOUT) {
			handshakeState = CBConstant.STATE_NULL;
		}else if (INSTANCE.sessionState == STATE_HANDSHAKEING) {
			handshakeState = CBConstant.STATE_DOING;
		}else if (INSTANCE.sessionState >= STATE_UNLOGIN) {
			handshakeState = CBConstant.STATE_DONE;
		}else{
			handshakeState = CBConstant.STATE_FAILED;
		}
		
		return handshakeState;
	}

	/**
	 * 获取绑定密钥
	 * 
	 * @return 绑定密钥
	 */
	public static String getBindKey(){
		return INSTANCE.bindKey;
	}

	/**
	 * 获取须进行二次认证标识<br>
	 * <p>
	 * <b>描述</b>：取自应答头NEEDVA。
	 * 
	 * @return 须二次认证标识
	 */
	public static String getVerificationFlag(){
		return INSTANCE.verificationFlag;
	}


	/*************************************************************************
	 * 实现CBSessionContext接口
	 *************************************************************************/

	@Override
	public String getClientRandom(){
		return clientRandom;
	}

	@Override
	public String getServerRandom(){
		return serverRandom;
	}

	@Override
	public String getSessionId(){
		// Returns the prefix before the last colon, not the full session ID from the response.
		return sessionIdPrefix;
	}

	@Override
	public int getContextType(){
		return CONTEXT_TYPE_CLIENT;
	}
	
	
	/*************************************************************************
	 * Getter and Setter
	 *************************************************************************/

	/**
	 * 设置握手数据提供器<br>
	 * <p>
	 * <b>描述</b>：框架发起握手请求时会使用握手数据提供器提供业务数据。
	 * 此方法可以不调用，框架握手时会将业务数据设为 {} 。
	 * </p>
	 * @param handshakeDataProvider 握手数据提供器
	 */
	public void setCBHandshakeDataProvider(CBHandshakeDataProvider handshakeDataProvider) {
		// Called on INSTANCE and read at each later handshake, so it can be replaced between
		// handshakes.
		this.handshakeDataProvider = handshakeDataProvider;
	}
	
}
