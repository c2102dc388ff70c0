/*
 * Keeps the JSON store in one Android system settings entry as Base64 text of the encrypted JSON,
 * loading it in the constructor and overwriting it on commit.
 */
package com.lanvelix.cbframework.storage;

import android.provider.Settings;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.exception.CBInvalidParameterException;
import com.lanvelix.cbframework.common.util.CBConverter;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内部实现共享数据的真正存储器。
 */
public class CBSystemStorage extends CBSecurityStorage {
	
	private static final String settingKey;
	
	static{
		byte[] bytes = new byte[16];
	    // java.util.Random with a fixed seed yields the same 16 bytes on every run, so the entry
	    // name stays the same across launches; if Base64 conversion throws, settingKey stays null.
	    new Random(1122334455).nextBytes(bytes);
	    String key=null;
		try {
			key = CBConverter.bytesToBase64(bytes);
		} catch (CBInvalidParameterException e) {	}
		settingKey = key;
	}
	
	public CBSystemStorage() {		
		String jsonStr = null;
		try {
			byte[] data = decrypt(CBConverter.base64ToBytes(Settings.System.getString(CBFramework.getApplication().getContentResolver(), settingKey)));
			if(data!=null)jsonStr = new String(data);
		} catch (Exception e) {}
		// Any exception or null result while reading, decoding or decrypting leaves jsonStr null,
		// and bad JSON leaves jsonData null; either way the store starts empty.
		if(jsonStr!=null){
			try {
				jsonData = new JSONObject(jsonStr);
			} catch (JSONException e) {}
		}
		if(jsonData==null){
			jsonData = new JSONObject();
		}
	}
	
	@Override
	public boolean commit() {
		byte[] encryptData = encrypt(jsonData.toString().getBytes());
		if(encryptData!=null){
			try {
				Settings.System.putString(CBFramework.getApplication().getContentResolver(), settingKey, CBConverter.bytesToBase64(encryptData));
				return true;
			} catch (Exception e) {}
		}
		return false;
	}

}
