package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>类名称：</b>CBJSONFile<br>
 * <b>类描述：</b>JSON文件处理器<br>
 */
public class CBJSONFile extends JSONObject {
	
	/**
	 * 构造JSONFile
	 * @param is Inputstream
	 * @throws JSONException
	 */
	public CBJSONFile(InputStream is) throws JSONException{
		this(is, null);
	}
	
	/**
	 * 构造JSONFile,只读模式
	 * @param is InputStream
	 * @param charset 字符编码
	 * @throws JSONException JSON文件读取异常
	 */
	public CBJSONFile(InputStream is, String charset) throws JSONException{
		// Instances built from a stream are always read-only and have no path, so store and delete
		// never touch a file.
		super(readStream(is, charset));
		// readOnly is set only after super has parsed the content, so its default of false cannot
		// block loading.
		this.readOnly = true;
		this.charset = charset;
	}
	
	/**
	 * 构造JSONFile,默认为只读模式,使用UTF-8字符集
	 * @param path 路径
	 * @throws JSONException JSON文件读取异常
	 */
	public CBJSONFile(String path) throws JSONException{
		this(path, true, "UTF-8");
	}
	
	/**
	 * 构造JSONFile
	 * @param path 路径
	 * @param charset 字符编码
	 * @throws JSONException JSON文件读取异常
	 */
	public CBJSONFile(String path, String charset) throws JSONException{
        this(path, true, charset);
    }
	/**
	 * 构造JSONFile,使用系统默认字符集
	 * @param path 路径
	 * @param readOnly 是否只读
	 * @throws JSONException JSON文件读取异常
	 */
    public CBJSONFile(String path, boolean readOnly) throws JSONException{
    	this(path, readOnly, null);
    }
    /**
     * 构造JSONFile,支持只读模式
     * @param path 文件路径
     * @param readOnly 是否只读
     * @param charset 字符集
     * @throws JSONException JSON文件读取异常
     */
    public CBJSONFile(String path, boolean readOnly, String charset) throws JSONException{
        super(readFileString(path, charset)) ;
        this.path = path;
        this.readOnly = readOnly;
        this.charset = charset;
    }
    
	/**
	 * 保存JSONFile到本地
	 */
    public void store() {
		// In read-only mode the call only logs; nothing is written and the caller gets no error.
		if (readOnly){
        	CBLogger.d("Can't store in read only mode!");
			return;
		}
        try{
			// Any write failure is logged and swallowed, so callers cannot tell whether the save
			// succeeded.
			CBFileOperator.saveToFileByString(path, this.toString(), charset);
        } catch ( Exception e ){
        	CBLogger.t(e);
        }
    }

    private static String readFileString(String path, String charset){
    	return readStream(CBFileOperator.getFileStream(path), charset);
    }

    private static String readStream(InputStream is, String charset){
    	// A null stream, or any read or decoding failure, yields "{}", so a missing or unreadable
    	// file loads as an empty object.
    	if(is != null){
    		byte[] content;
    		try {
    			// A null charset decodes with the platform default charset.
    			if(charset == null){
    				content = CBStreamOperator.getInputStreamBytes(is);
    				return new String(content);
    			}else{
    				content = CBStreamOperator.getInputStreamBytes(is);
					return new String(content, charset);
    			}
    		} catch (Exception e) {
    			CBLogger.t(e);
    		} finally{
    			// The stream is closed here in every case, so callers must not reuse it.
    			CBStreamOperator.close(is);
    		}
    	}
    	return "{}";
    }
    
    /**
     * <br>
     * <b>功能：</b>删除配置文件<br>
     * @return 是否成功删除
     */
	public boolean delete(){
		// Read-only instances never delete; this returns false.
		if(readOnly) return false;
		return new File(path).delete();
	}
    
	
	/**
	 * 重写父类JSONObject的JSON属性的put方法
	 * @exception JSONException 如果给定的属性无可用的值
	 */
	@Override
	public JSONObject put(String key, boolean value) throws JSONException {
		// In read-only mode every put and putOpt overload returns this object unchanged, so the
		// write is silently dropped.
		if(readOnly) return this;
		return super.put(key, value);
	}
	
	/**
	 * 重写父类JSONObject的JSON属性的put方法
	 * @exception JSONException 如果给定的属性无可用的值
	 */
	@Override
	public JSONObject put(String key, double value) throws JSONException {
		if(readOnly) return this;
		return super.put(key, value);
	}
	
	/**
	 * 重写父类JSONObject的JSON属性的put方法
	 * @exception JSONException 如果给定的属性无可用的值
	 */
	@Override
	public JSONObject put(String key, int value) throws JSONException {
		if(readOnly) return this;
		return super.put(key, value);
	}
	
	/**
	 * 重写父类JSONObject的JSON属性的put方法
	 * @exception JSONException 如果给定的属性无可用的值
	 */
	@Override
	public JSONObject put(String key, long value) throws JSONException {
		if(readOnly) return this;
		return super.put(key, value);
	}
	
	/**
	 * 重写父类JSONObject的JSON属性的put方法
	 * @exception JSONException 如果给定的属性无可用的值
	 */
	@Override
	public JSONObject put(String key, Object value) throws JSONException {
		if(readOnly) return this;
		return super.put(key, value);
	}
	
	/**
	 * 重写父类JSONObject的JSON属性的put方法
	 * @exception JSONException 如果给定的属性无可用的值
	 */
	@Override
	public JSONObject putOpt(String key, Object value) throws JSONException {
		if(readOnly) return this;
		return super.putOpt(key, value);
	}

	
	/**
	 * 文件读写的字符集
	 */
	private String charset;
	
	private String path;
	private boolean readOnly;
}
