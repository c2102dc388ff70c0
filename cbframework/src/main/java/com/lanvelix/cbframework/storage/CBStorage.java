/*
 * Defines a key-value store with typed getters that fall back to a default, plus put, remove and a
 * commit that reports success as a boolean.
 */
package com.lanvelix.cbframework.storage;

public interface CBStorage {

	String getString(String key);
	
	String getString(String key, String defaultValue);
	
	boolean getBoolean(String key);
	
	boolean getBoolean(String key, boolean defaultValue);
	
	double getDouble(String key);
	
	double getDouble(String key, double defaultValue);
	
	int getInt(String key);
	
	int getInt(String key, int defaultValue);
	
	long getLong(String key);
	
	long getLong(String key, long defaultValue);
	
	Object get(String key);
	
	Object get(String key, Object defaultValue);
	
	boolean put(String key, Object value);
	
	void remove(String key);
	
	boolean commit();
	
}
