/*
 * Keeps the JSON store as an encrypted file in the application's private files directory, loading
 * it in the constructor and rewriting the whole file on each commit.
 */
package com.lanvelix.cbframework.storage;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.common.util.CBFileOperator;

import org.json.JSONObject;

public class CBPrivateStorage extends CBSecurityStorage {
	
	private static final String storagePath = CBFramework.getApplication().getFilesDir()+"/private.storage";
	
	public CBPrivateStorage() {
		try {
			byte[] data = decrypt(CBFileOperator.getFileContent(storagePath));
			// Any exception while reading, decrypting or parsing, or a null result from decrypt
			// when no key is available, leaves jsonData unset, so the store starts empty.
			if(data!=null)jsonData = new JSONObject(new String(data));
		} catch (Exception e) {}
		if(jsonData==null){
			jsonData = new JSONObject();
		}
	}
	
	@Override
	public boolean commit() {
		try {
			byte[] data = encrypt(jsonData.toString().getBytes());
			if(data==null)return false;
			CBFileOperator.saveToFileByBytes(storagePath, data);
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
}
