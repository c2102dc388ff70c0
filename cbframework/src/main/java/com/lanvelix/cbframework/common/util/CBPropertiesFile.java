/*
 * Holds key/value entries read from a stream or a file path, with one optional charset used for
 * both reading and writing. Each constructor loads the data once through loadData. The stream
 * constructors never set readOnly to false. While readOnly is true, store, delete and the guarded
 * mutators leave the map and file untouched, and the String-returning ones return the current
 * value. store writes back to the same path.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;

/**
 * Properties file utils.
 * 
 */
public class CBPropertiesFile extends Properties {

	private static final long serialVersionUID = 1L;

	private String filePath;
	private boolean readOnly = true;
	private String encoding;

	public CBPropertiesFile(InputStream is) {
		this(is, null);
	}

	public CBPropertiesFile(InputStream is, String encoding) {
		this.encoding = encoding;
		loadData(is, encoding);
	}

	public CBPropertiesFile(String filePath) {
		this(filePath, true, null);
	}

	public CBPropertiesFile(String filePath, boolean readOnly) {
		this(filePath, readOnly, null);
	}

	public CBPropertiesFile(String filePath, String encoding) {
		this(filePath, true, encoding);
	}

	public CBPropertiesFile(String filePath, boolean readOnly, String encoding) {
		this.filePath = filePath;
		this.readOnly = readOnly;
		this.encoding = encoding;
		// If getFileStream gives null, loadData skips loading and the map stays empty.
		loadData(CBFileOperator.getFileStream(filePath), encoding);
	}

	private void loadData(InputStream is, String encoding) {
		if (is != null) {
			Reader reader = null;
			try {
				// A null encoding falls back to the platform default charset, the same rule store
				// uses when writing.
				if (encoding == null) {
					reader = new InputStreamReader(is);
				} else {
					reader = new InputStreamReader(is, encoding);
				}
				this.load(reader);
			} catch (Exception e) {
				// Load failures are only logged, so entries parsed before the error stay in the
				// map.
				CBLogger.t(e);
			} finally {
				// The caller's stream is closed too, so a stream passed to a constructor cannot be
				// reused.
				CBStreamOperator.close(reader);
				CBStreamOperator.close(is);
			}
		}
	}

	public void store() {
		store(null);
	}

	public void store(String comments) {
		if (readOnly) {
			CBLogger.d("Can't store in read only mode!");
			return;
		}
		OutputStream os = null;
		Writer writer = null;
		try {
			os = new FileOutputStream(filePath);
			if (encoding == null) {
				writer = new OutputStreamWriter(os);
			} else {
				writer = new OutputStreamWriter(os, encoding);
			}
			this.store(writer, comments);
		} catch (Exception e) {
			CBLogger.t(e);
		} finally {
			CBStreamOperator.close(writer);
			CBStreamOperator.close(os);
		}
	}

	public boolean delete() {
		if (readOnly) {
			return false;
		}
		// Only the file is removed; the in-memory entries remain.
		return new File(filePath).delete();
	}

	public void put(Properties properties, boolean override) {
		if (readOnly) {
			return;
		}
		for (Enumeration<Object> e = properties.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			// Without override, existing keys keep their values: {a=1} merged with {a=2,b=3} gives
			// {a=1,b=3}.
			if (override) {
				put(key, properties.get(key));
			} else {
				if (!containsKey(key)) {
					put(key, properties.get(key));
				}
			}
		}
	}

	public String remove(String key) {
		if (readOnly) {
			// Returning the current value makes a blocked removal look like a lookup.
			return getProperty(key);
		}
		return (String) super.remove(key);
	}

	public String put(String key, String value) {
		if (readOnly) {
			return getProperty(key);
		}
		return (String) super.put(key, value);
	}

	@Override
	public void putAll(Map<? extends Object, ? extends Object> map) {
		if (readOnly) {
			return;
		}
		super.putAll(map);
	}

	@Override
	public String setProperty(String key, String value) {
		if (readOnly) {
			return getProperty(key);
		}
		return (String) super.setProperty(key, value);
	}

	public String get(String key) {
		return getProperty(key);
	}

	@Override
	public String getProperty(String key, String defVal) {
		return super.getProperty(key, defVal);
	}

}
