/*
 * Holds one communication packet and converts it to and from JSON text: a direction flag, an error
 * code and message, an optional data package and a crc. The session context and key store given at
 * construction are only passed on to the CBDataPackage, which is created lazily on the first
 * getDataPackage or parse. Parsing requires a dataPackage object and replaces the flag and error
 * code, while errMsg keeps its value when the field is absent.
 */
package com.lanvelix.cbframework.security;

import com.lanvelix.cbframework.common.exception.CBParseException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯包
 * 
 * {
 * 	"pkgFlag":0,
 * 	"errCode":0,
 * 	"errMsg":"",
 * 	"dataPackage":{
 * 		"sessionData":"",
 * 		"cryptFlag":1,
 * 		"business":""，
 * 		"hash":"",
 * 		"signature":""
 * 	}
 * 	"crc":0
 * }
 */
public class CBComPackage implements Serializable {

	/**
	 * 从服务端到客户端的package
	 */
	public static final int PACKAGE_FLAG_TO_CLIENT = 0;
	
	/**
	 * 从客户端到服务端的package
	 */
	public static final int PACKAGE_FLAG_TO_SERVER = 1;
	
	/**
	 * pkgFlag：int
	 * 包类型，PACKAGE_FLAG_TO_CLIENT：正向包，服务端将Session信息加密传给客户端
	 * PACKAGE_FLAG_TO_SERVER：反向包，客户端将Session信息加密传给服务端
	 */
	private int packageFlag;
	
	/**
	 * 错误码
	 */
	private int errCode = 0;
	
	/**
	 * 错误信息
	 */
	private String errMsg = null;
	
	private CBDataPackage dataPackage;
	
	private CBSessionContext sessionContext;
	
	private CBKeyStore keyStore;

	/**
	 * 包循环冗余校验
	 */
	private int crc;
	
	/**
	 * 构造方法
	 * @param sessionContext
	 * @param keyStore
	 */
	public CBComPackage(CBSessionContext sessionContext, CBKeyStore keyStore){
		this.sessionContext = sessionContext;
		this.keyStore = keyStore;
		this.errCode = 0;
		this.errMsg = "";
		if(sessionContext != null) {
			// A server context produces a to-client package, and any other type produces a
			// to-server one. With a null context, packageFlag stays 0, which equals
			// PACKAGE_FLAG_TO_CLIENT.
			this.packageFlag = sessionContext.getContextType() 
				== CBSessionContext.CONTEXT_TYPE_SERVER ? 
						PACKAGE_FLAG_TO_CLIENT : PACKAGE_FLAG_TO_SERVER;
		}
	}
	
	/**
	 * 将CBComPackage对象转换为json字符串
	 * @return
	 */
	public String toJSONString(){
		JSONObject comPackage = new JSONObject();
		try {
			comPackage.put("pkgFlag", packageFlag);
			comPackage.put("errCode", errCode);
			comPackage.put("errMsg", errMsg);
			
			// A package whose data part was never created is written without dataPackage.
			if(dataPackage != null){
				comPackage.put("dataPackage", dataPackage.toJSONObject());
			}
			
			comPackage.put("crc", crc);
			
		} catch (JSONException e) {
			// A JSON error here is only printed, and the text still holds the fields put so far.
			e.printStackTrace();
		}
		return comPackage.toString();
	}
	
	/**
	 * 将json字符串解析到CBComPackage对象中
	 * @param jsonString json字符串
	 * @throws CBParseException
	 */
	public void parseJSONString(String jsonString) throws CBParseException {
		try {
			JSONObject comPackage = new JSONObject(jsonString);
			parseJSON(comPackage);
		} catch (Exception e) {
			// Any failure, including malformed JSON, is rethrown as a CBParseException with an
			// empty code.
			throw new CBParseException(e, "");
		}
	}
	
	/**
	 * 将json对象解析到CBComPackage对象中
	 * @param comPackage json对象
	 * @throws CBParseException
	 */
	public void parseJSON(JSONObject comPackage) throws CBParseException {
		
		try {
			// Read first, so a missing dataPackage throws before any field is changed.
			JSONObject dataPkg = comPackage.getJSONObject("dataPackage");
			// An absent or non-numeric flag or code becomes 0.
			packageFlag = comPackage.optInt("pkgFlag");
			errCode = comPackage.optInt("errCode");
			if(comPackage.has("errMsg")) {
				errMsg = comPackage.getString("errMsg");
			}
			// An existing data package is reused and parsed into.
			if (dataPackage == null) {
				dataPackage = new CBDataPackage(sessionContext, keyStore);
			}
			dataPackage.parseJSON(dataPkg);
		} catch (Exception e) {
			throw new CBParseException(e, "");
		} 
	}
	
	/**
	 * 设置包类型标识
	 * @param flag 包类型标识
	 */
	public void setPkgFlag(int flag){
		packageFlag = flag;
	}
	
	/**
	 * 获取CBDataPackage对象
	 * @return CBDataPackage对象
	 */
	public CBDataPackage getDataPackage(){
		// Created on first use with the constructor's context and key store.
		if (dataPackage == null){
			dataPackage = new CBDataPackage(sessionContext, keyStore);
		}
		return dataPackage;
	}

	/**
	 * 记录错误
	 * @param code
	 * @param message
	 */
	public void markError(int code, String message) {
		errCode = code;
		errMsg = message;
	}
	
}
