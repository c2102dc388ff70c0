/*
 * Implements every CBStorage read, write and remove call on one in-memory org.json object and
 * leaves commit to subclasses, which fill jsonData in their constructors and write it back on
 * commit. Each getter without a default forwards to its two-argument form with null, false or 0.
 * Every call returns that default while jsonData is null.
 */
package com.lanvelix.cbframework.storage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CBJsonStorage implements CBStorage {

	/**
	 * Set by subclass constructors; the shown subclasses replace a failed load with an empty
	 * object, so after construction it is not null.
	 */
	protected JSONObject jsonData;
	
	@Override
	public boolean put(String key, Object value) {
		// Returns false rather than throwing when jsonData is missing or JSONObject.put throws;
		// the change exists only in memory until a subclass commits it.
		if (jsonData!=null) { 
			try {
				jsonData.put(key, value);
				return true;
			} catch (JSONException e) {	}
		}
		return false;
	}

	
	@Override
	public String getString(String key) {
		return getString(key, null);
	}

	@Override
	public String getString(String key, String defaultValue) {
		if (jsonData==null) {
			return defaultValue;
		} else {
			// The org.json opt calls also fall back to the default when the key exists but its
			// value cannot be converted, e.g. the text "abc" read through getInt.
			return jsonData.optString(key, defaultValue);
		}
	}

	@Override
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	@Override
	public boolean getBoolean(String key,boolean defaultValue) {
		if (jsonData==null) {
			return defaultValue;
		} else {
			return jsonData.optBoolean(key, defaultValue);
		}
	}

	@Override
	public double getDouble(String key) {
		return getDouble(key,0);
	}

	@Override
	public double getDouble(String key, double defaultValue) {		
		if (jsonData==null) {
			return defaultValue;
		} else {
			return jsonData.optDouble(key, defaultValue);
		}
	}
	
	@Override
	public int getInt(String key) {
		return getInt(key,0);
	}
	
	@Override
	public int getInt(String key, int defaultValue) {		
		if (jsonData==null) {
			return defaultValue;
		} else {
			return jsonData.optInt(key, defaultValue);
		}
	}
	
	@Override
	public long getLong(String key) {
		return getLong(key, 0);
	}
	
	@Override
	public long getLong(String key, long defaultValue) {		
		if (jsonData==null) {
			return defaultValue;
		} else {
			return jsonData.optLong(key, defaultValue);
		}
	}
	
	@Override
	public Object get(String key) {
		return get(key, null);
	}
	
	@Override
	public Object get(String key, Object defaultValue) {		
		if (jsonData==null) {
			return defaultValue;
		} else {
			try {
				// JSONObject.get throws for an absent key, so this catch is how a missing key
				// yields defaultValue.
				return jsonData.get(key);
			} catch (JSONException e) {
				return defaultValue;
			}
		}
	}
	
	@Override
	public void remove(String key) {
		// Unlike the other methods, this one does not check jsonData for null.
		jsonData.remove(key);
	}
	
}
