/*
 * Wraps a byte-array business payload with encryption, hash and signature flags, and converts it
 * to and from its JSON wire form. When sending, toJSONObject encodes the payload according to
 * encryptFlag: as UTF-8 text, with RSA, or with 3DES keyed from parts of the session's randoms and
 * id. It then hashes the encoded text and writes a signature marker beside it. When receiving,
 * parseJSON reads the flags, rejects any signed package, compares the hash with the received text,
 * and only then decodes it back into business. The RSA key is static and set by the constructor.
 */
package com.lanvelix.cbframework.security;

import com.lanvelix.cbframework.common.exception.CBInvalidTypeException;
import com.lanvelix.cbframework.common.exception.CBParseException;
import com.lanvelix.cbframework.common.security.CB3Des;
import com.lanvelix.cbframework.common.security.CBRSA;
import com.lanvelix.cbframework.common.util.CBConverter;
import com.lanvelix.cbframework.common.util.CBHash;

import java.io.Serializable;
import java.security.interfaces.RSAKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据包
 * 
 * {
 *		"encryptFlag":0,<br>
 *		"hashFlag":2,<br>
 *		"signatureFlag":0,<br>
 *		"business":"",<br>
 *		"sessionData":"",<br>
 *		"hash":"",<br>
 *		"signature":""<br>
 * }
 */
public class CBDataPackage implements Serializable {

	/**
	 * 不加密
	 */
	public static final int FLAG_ENCRYPT_NONE = 0;
	
	/**
	 * 3des加密标识
	 */
	public static final int FLAG_ENCRYPT_3DES = 1;
	
	/**
	 * aes加密标识
	 */
	public static final int FLAG_ENCRYPT_AES = 2;
	
	/**
	 * rc5加密标识
	 */
	public static final int FLAG_ENCRYPT_RC5 = 3;
	
	/**
	 * 当前使用的rsa加密标识
	 */
	public static final int FLAG_ENCRYPT_CBRSA = 4;
	
	/**
	 * 不进行hash校验
	 */
	public static final int FLAG_HASH_NONE = 0;
	
	/**
	 * md5 hash校验标识
	 */
	public static final int FLAG_HASH_MD5 = 1;
	
	/**
	 * sha-1 hash校验标识
	 */
	public static final int FLAG_HASH_SHA1 = 2;
	
	/**
	 * 不进行签名
	 */
	public static final int FLAG_SIGNATURE_NONE = 0;
	
	/**
	 * 使用MD5withRSA算法进行签名
	 */
	public static final int FLAG_SIGNATURE_MD5withRSA = 1;
	
	/**
	 * 使用SHA1withRSA算法进行签名
	 */
	public static final int FLAG_SIGNATURE_SHA1withRSA = 2;
	
	/**
	 * Supplies the 3DES key parts, so it must be non-null whenever encryptFlag is
	 * FLAG_ENCRYPT_3DES, because the part helpers dereference it.
	 */
	private CBSessionContext sessionContext;
	
	/**
	 * encryptFlag : int加密算法类型标识<br>
	 * 	no encrypt : 0<br>
	 * 	3des encrypt var of encryptFlag : 1<br>
	 * 	aes encrypt var of encryptFlag : 2<br>
	 * 	rc5 encrypt var of encryptFlag : 3<br>
	 *  RSA encrypt var of encryptFlag : 4<br>
	 */
	private int encryptFlag = FLAG_ENCRYPT_3DES;
	
	/**
	 * hashFlag : int hash算法标示
	 */
	private int hashFlag = FLAG_HASH_SHA1;
	
	/**
	 * signatureFlag : int 签名算法标识
	 */
	private int signatureFlag = FLAG_SIGNATURE_NONE;
	
	/**
	 * signature : 数据包签名信息
	 */
	private byte[] signature;
	
	/**
	 * hash : 数据包的摘要信息
	 */
	private byte[] hash;
	
	/**
	 * sessionData : object 会话信息
	 */
	private JSONObject sessionData;
	
	/**
	 * business encrypted : object 业务对象，主要数据
	 */
	private byte[] business;
	
	/**
	 * rsa秘钥
	 */
	private static RSAKey rsaKey;
	
	
	/**
	 * package构造方法
	 * @param sessionContext session上下文
	 */
	CBDataPackage(CBSessionContext sessionContext, CBKeyStore keyStore){
		// rsaKey is static, so every package uses the key set by the latest constructor call that
		// had a context and a key store. A client context takes the public key and a server
		// context the private key. Other context types, or a null argument, leave the earlier key
		// in place.
		this.sessionContext = sessionContext;
		if (sessionContext != null && keyStore != null) {
			switch (sessionContext.getContextType()) {
				case CBSessionContext.CONTEXT_TYPE_CLIENT:
					rsaKey = keyStore.getPublicKey();
					break;
				case CBSessionContext.CONTEXT_TYPE_SERVER:
					rsaKey = keyStore.getPrivateKey();
					break;
			}
		}
	}
	
	/**
	 * 将CBDataPackage对象转换为json字符串
	 * @return
	 */
	public String toJSONString(){
		return this.toJSONObject().toString();
	}

	/**
	 * 封装业务数据
	 * @param business 业务数据
	 * @return
	 * @throws Exception
	 */
	private String encryptBusiness(byte[] business) throws Exception {
		// Produces the text stored under "business". FLAG_ENCRYPT_NONE gives the payload as UTF-8
		// text, and RSA and 3DES give Base64 of the ciphertext. Any other flag throws
		// CBInvalidTypeException.
		String businessString = "";
		// 加密数据信息
		switch (encryptFlag) {
			case FLAG_ENCRYPT_NONE:
				// 不加密
				businessString = new String(business, "UTF-8");
				break;

			case FLAG_ENCRYPT_CBRSA:
				businessString = CBConverter.bytesToBase64(CBRSA.encrypt(rsaKey, business));
				break;

			case FLAG_ENCRYPT_3DES: {
				// The key parts are read from the session context on each call; parseJSON reads
				// the same three parts, so decryption needs the same randoms and session id.
				String serverRandomPart = serverRandomPart();
				String clientRandomPart = clientRandomPart();
				String sessionId = sessionIdPart();
				businessString = CBConverter.bytesToBase64(CB3Des.encrypt(business, serverRandomPart, clientRandomPart, sessionId));
				break;
			}
			default:
				throw new CBInvalidTypeException("");
		}
		return businessString;
	}
	
	/**
	 * 将CBDataPackage对象转换为JSONObject
	 * @return
	 */
	public JSONObject toJSONObject(){
		// With a null business, only the flags and sessionData are written. org.json drops a key
		// whose put value is null, so a null sessionData leaves that key out.
		JSONObject dataPack = new JSONObject();
		try {
			// encryptFlag
			dataPack.put("encryptFlag", encryptFlag);
			// hashFlag
			dataPack.put("hashFlag", hashFlag);
			// signatureFlag
			dataPack.put("signatureFlag", signatureFlag);
			// sessionData
			dataPack.put("sessionData", sessionData);
			
			// cryptFlag 与 encryptFlag 相同
			dataPack.put("cryptFlag", encryptFlag);

			// The business string is produced first because both the hash and the signature are
			// computed over that encoded text, not the raw bytes. Each call also overwrites the
			// hash and signature fields.
			if(business != null) {
				String businessString = encryptBusiness(business);
				// hash
				switch (hashFlag) {
					case FLAG_HASH_NONE:
						hash = null;
						break;
					case FLAG_HASH_MD5:
						hash = CBHash.getHashByString(FLAG_HASH_MD5, businessString);
						break;
					case FLAG_HASH_SHA1:
						hash = CBHash.getHashByString(FLAG_HASH_SHA1, businessString);
						break;
					default:
						throw new CBInvalidTypeException("");
				}
				if(hash != null){
					dataPack.put("hash", CBConverter.bytesToBase64(hash));
				}
				// signature
				switch (signatureFlag) {
					case FLAG_SIGNATURE_NONE:
						signature = null;
						break;
					case FLAG_SIGNATURE_MD5withRSA:
						// The signature value is the flag name joined to businessString, turned
						// into bytes with the platform default charset and then written as Base64.
						signature = ("FLAG_SIGNATURE_MD5withRSA:" + businessString).getBytes();
						break;
					case FLAG_SIGNATURE_SHA1withRSA:
						signature = ("FLAG_SIGNATURE_SHA1withRSA:" + businessString).getBytes();
						break;
					default:
						throw new CBInvalidTypeException("");
				}
				if(signature != null){
					dataPack.put("signature", CBConverter.bytesToBase64(signature));
				}
				dataPack.put("business", businessString);
			}
		} catch (Exception e) {
			// a package that could not be built whole is not sent
			throw new IllegalStateException(e);
		}
		return dataPack;
	}
	
	/**
	 * 将json对象解析到CBDataPackage对象中
	 * @param dataPack json对象
	 * @throws CBParseException 
	 */
	public void parseJSON(JSONObject dataPack) throws CBParseException {
		// The outer catch wraps every failure, including a CBParseException thrown inside, into a
		// new CBParseException.
		try {
			try {
				// Falls back to "cryptFlag" when "encryptFlag" is missing or not an int;
				// toJSONObject writes both keys with the same value.
				encryptFlag = dataPack.getInt("encryptFlag");
			} catch (Exception e) {
				encryptFlag = dataPack.getInt("cryptFlag");
			}
			hashFlag = dataPack.getInt("hashFlag");
			signatureFlag = dataPack.getInt("signatureFlag");
			// Yields null when "sessionData" is missing or is not an object, instead of failing.
			sessionData = dataPack.optJSONObject("sessionData");
			// A missing "business" makes getString throw, which fails the whole parse.
			String businessString = dataPack.getString("business");
			if(businessString != null) {
				// Only FLAG_SIGNATURE_NONE passes; either signature flag stops the parse with a
				// CBParseException.
				switch (signatureFlag) {
					case CBDataPackage.FLAG_SIGNATURE_NONE:
						signature = null;
						break;
					case CBDataPackage.FLAG_SIGNATURE_MD5withRSA:
						throw new CBParseException("");
					case CBDataPackage.FLAG_SIGNATURE_SHA1withRSA:
						throw new CBParseException("");
					default:
						throw new CBInvalidTypeException("");
				}
				// 校验hash
				int hashType = FLAG_HASH_NONE;
				switch (hashFlag) {
					case FLAG_HASH_NONE:
						hash = null;
						break;
					case FLAG_HASH_MD5:
						hashType = FLAG_HASH_MD5;
						break;
					case FLAG_HASH_SHA1:
						hashType = FLAG_HASH_SHA1;
						break;
					default:
						throw new CBInvalidTypeException("");
				}
				if(hashType != FLAG_HASH_NONE){
					// Both sides Base64 the digest of the same encoded text, so a one-character
					// change in "business" gives a different string and the parse fails. The check
					// runs before decryption, and a missing "hash" throws.
					String resHash = dataPack.getString("hash");
					String bizHash = CBConverter.bytesToBase64(CBHash.getHashByString(hashType, businessString));
					if(!bizHash.equals(resHash)){
						throw new CBParseException("");
					}
				}
				
				// 解密数据信息
				switch (encryptFlag) {
					// Decoding mirrors encryptBusiness. Flag 2 is read as UTF-8 text, the same way
					// as flag 0.
					case FLAG_ENCRYPT_NONE:
						// 不加密
						business = businessString.getBytes("UTF-8");
						break;
					case FLAG_ENCRYPT_AES:
						business = businessString.getBytes("UTF-8");
						break;
					case FLAG_ENCRYPT_CBRSA:
						business = CBRSA.decrypt(rsaKey, CBConverter.base64ToBytes(businessString));
						break;
					case FLAG_ENCRYPT_3DES: {
						String serverRandomPart = serverRandomPart();
						String clientRandomPart = clientRandomPart();
						String sessionId = sessionIdPart();
						business = CB3Des.decrypt(CBConverter.base64ToBytes(businessString), serverRandomPart, clientRandomPart, sessionId);
						break;
					}
					default:
						throw new CBInvalidTypeException("");
				}
			}
		} catch (Exception e) {
			throw new CBParseException(e, "");
		}
	}

	/**
	 * 将json字符串解析到CBDataPackage对象中
	 * @param jsonString json字符串
	 * @throws CBParseException
	 */
	public void parseJSONString(String jsonString)
			throws CBParseException {
		try {
			JSONObject dataPack = new JSONObject(jsonString);
			parseJSON(dataPack);
		} catch (Exception e) {
			throw new CBParseException(e, "");
		}
	}
	
	/**
	 * 获取服务器随机数
	 * @return
	 */
	private String serverRandomPart(){
		// Takes characters 4 through 11; for example, "0123456789ABCDEF" gives "456789AB". The
		// random must be at least 12 characters long.
		return sessionContext.getServerRandom().substring(4,12);
	}
	
	/**
	 * 获取手机随机数
	 * @return
	 */
	private String clientRandomPart(){
		return sessionContext.getClientRandom().substring(4,12);
	}
	
	/**
	 * 获取sessionId
	 * @return
	 */
	private String sessionIdPart(){
		// Takes the eight characters before the last one. For a 20-character id, start is 11 and
		// end is 19. The id must be at least 9 characters long.
		String sessionId = sessionContext.getSessionId();
		int start = sessionId.length()-9;
		int end = sessionId.length()-1;
		return sessionId.substring(start,end);
	}
	
	/**
	 * 设置sessionData
	 * @param data
	 */
	public void setSessionData(JSONObject data){
		try {
			// Copies the object by re-parsing its text, so later changes to the caller's object do
			// not reach this package; on a JSONException the earlier value stays.
			sessionData = new JSONObject(data.toString());
		} catch (JSONException e) {
		}
	}
	
	/**
	 * @return sessionData
	 */
	public JSONObject getSessionData(){
		return sessionData;
	}
	
	/**
	 * 设置加密标识
	 * @param flag 加密标识
	 */
	public void setEncryptFlag(int flag){
		this.encryptFlag = flag;
	}
	
	/**
	 * 设置签名标识
	 * @param flag 签名标识
	 */
	public void setSignatureFlag(int flag){
		this.signatureFlag = flag;
	}
	
	/**
	 * 设置hash标识
	 * @param flag hash标识
	 */
	public void setHashFlag(int flag){
		this.hashFlag = flag;
	}
	
	/**
	 * 设置业务数据
	 * @param businessData 业务数据
	 */
	public void setBusiness(byte[] businessData){
		business = businessData;
	}
	
	/**
	 * @return business
	 */
	public byte[] getBusiness(){
		return business;
	}
	
}
