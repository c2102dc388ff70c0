/*
 * Encrypts and decrypts subclass data with CB3Des under a key derived from the session bind key.
 */
package com.lanvelix.cbframework.storage;

import com.lanvelix.cbframework.common.security.CB3Des;
import com.lanvelix.cbframework.security.CBSessionManager;

public abstract class CBSecurityStorage extends CBJsonStorage{
	
	private String cachedKey;
	
	private static final int[] keyIndexes = {77,22,88,44,55,66};
	
	/**
	 * Appends three substrings of the bind key, each bounded by a pair of table entries reduced
	 * modulo its length and swapped into low-high order, then pads with '0' to at least 24
	 * characters; e.g. a 10-character key gives (2,7), (4,8), (5,6), so 10 characters plus 14
	 * zeros. A null bind key is not cached, so it is retried on the next call.
	 */
	private String deriveKey(){
		if(cachedKey==null){
			String bindKey = CBSessionManager.getBindKey();
			if(bindKey!=null){
				StringBuilder keyBuilder = new StringBuilder();
				for(int i=0;i<3;i++){
					int index1 = keyIndexes[i*2]%bindKey.length();
					int index2 = keyIndexes[i*2+1]%bindKey.length();
					if(index1>index2){
						index1=index1^index2;
						index2=index2^index1;
						index1=index1^index2;
					}
					keyBuilder.append(bindKey.substring(index1, index2));
				}
				while(keyBuilder.length()<24){
					keyBuilder.append("0");
				}
				cachedKey = keyBuilder.toString();
			}
		}
		return cachedKey;
	}

	protected byte[] encrypt(byte[] data){
		String deriveKey = deriveKey();
		// A null result means no key yet; both subclasses treat it as a failed load or commit.
		if(deriveKey==null)return null;
		return CB3Des.encrypt(data, deriveKey.getBytes());
	}
	
	protected byte[] decrypt(byte[] data){
		String deriveKey = deriveKey();
		if(deriveKey==null)return null;
		return CB3Des.decrypt(data, deriveKey.getBytes());
	}

}
