/*
 * Rewrites JSON values by renaming keys and translating scalar values according to a config with a
 * "manifest" section, which names the mapping tables each sub-config uses, and a "mapping" section
 * holding those tables. The constructors load the config from a file path, a stream or a
 * JSONObject, and load failures are only logged. mapping() merges the named tables through
 * mergeMappings and then walks the input recursively through mapValue. It returns the input
 * unchanged when no tables apply or any exception occurs.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON对象的转换
 */
public class CBJSONMapping{
	private JSONObject manifest;
	private JSONObject mapping;

	/**
	 * 创建一个转换器
	 * @param config
	 */
	public CBJSONMapping(String config){
		try {
			loadStream(new FileInputStream(config));
		} catch (Exception e) {
			CBLogger.t(e);
		}		
	}

	/**
	 * 创建一个转换器
	 * @param is
	 */
	public CBJSONMapping(InputStream is){
		loadStream(is);
	}

	/**
	 * 创建一个转换器
	 * @param jsonConfig
	 */
	public CBJSONMapping(JSONObject jsonConfig){
		loadConfig(jsonConfig);
	}

	/**
	 * 从输入流中读取JSONObject配置对象
	 * @param is
	 */
	private void loadStream(InputStream is){
		try{
			byte[] content = CBStreamOperator.getInputStreamBytes(is);
			String fileContent = new String(content);
			loadConfig(new JSONObject(fileContent));
		} catch(Exception e){
			CBLogger.t(e);
		}
	}

	/**
	 * 根据JSONObject配置对象构建转换器
	 * @param config
	 */
	private void loadConfig(JSONObject config){
		// optJSONObject yields null for a missing section, and a failed load leaves both fields
		// null; mergeMappings then fails, so mapping() returns its input unchanged.
		manifest = config.optJSONObject("manifest");
		mapping = config.optJSONObject("mapping");
	}

	/**
	 * 按照指定的子配置进行转化
	 * @param sub
	 * @param object
	 * @return
	 */
	public <T >T mapping(String sub, T object){
		try{
			JSONObject subMapping = mergeMappings(sub);
			if(subMapping == null) return object;
			return mapValue(subMapping, object);
		} catch (Exception e){
			CBLogger.t(e);
		}
		return object;
	}

	/**
	 * 进行配置映射
	 * @param mapping
	 * @param object
	 * @return
	 * @throws Exception
	 */
	private static <T > T mapValue(JSONObject mapping, T object) throws Exception{
		// Strings and any other non-container values come back as they are; only objects and
		// arrays are rebuilt.
		if(object instanceof String){
			return object;
		} else if(object instanceof JSONObject){
			@SuppressWarnings("unchecked")
			Iterator<String> keys = ((JSONObject)object).keys();//迭代的keys不需要进行映射时也需要原样输出，因此在这里迭代
			JSONObject transObject = new JSONObject();
			while(keys.hasNext()){
				String key = keys.next();
				Object value = ((JSONObject)object).get(key);
				Object mappingObject = mapping.opt(key);
				// An object entry applies only to String, Boolean, Integer or Long values: its
				// "mapping" table maps the value's string form to a replacement, and its optional
				// "key" renames. Example: key "a" with value true and entry
				// {"key":"b","mapping":{"true":"yes"}} yields "b":"yes".
				if(mappingObject instanceof JSONObject &&
						(value instanceof String ||
						value instanceof Boolean ||
						value instanceof Integer ||
						value instanceof Long)){
					JSONObject mappings = ((JSONObject)mappingObject).getJSONObject("mapping");
					Object replacement = mappings.opt(String.valueOf(value));
					if(replacement instanceof JSONObject){//多属性映射
						// An object replacement spreads its fields into the output and drops the
						// original key, so "1" mapped to {"x":1,"y":2} adds x and y instead.
						key = null;
						JSONObject replacementFields = (JSONObject)replacement;
						@SuppressWarnings("unchecked")
						Iterator<String> fieldNames = replacementFields.keys();
						while(fieldNames.hasNext()){
							String fieldName = fieldNames.next();
							transObject.put(fieldName, replacementFields.get(fieldName));
						}
					} else if(replacement instanceof String ||
							  replacement instanceof Boolean ||
							  replacement instanceof Integer ||
							  replacement instanceof Long){//该值由于是基本类型，可以按照基本类型的规则输出
						String transKey = ((JSONObject)mappingObject).optString("key", key);
						transObject.put(transKey, replacement);
						key = null;
					} else {
						// With no replacement for this value, only the key is renamed and the
						// value is copied through the recursive call below.
						key = ((JSONObject)mappingObject).optString("key", key);
					}
				} else if(mappingObject instanceof String) {//新属性名称映射
					key = (String)mappingObject;
				}
				// A null key means a replacement already wrote the output; otherwise the value is
				// mapped recursively with the same merged table, so nested keys of the same name
				// are mapped too.
				if(key != null){
					transObject.put(key, mapValue(mapping, value));
				}
			}
			return (T)transObject;
		} else if(object instanceof JSONArray){
			JSONArray transObject = new JSONArray();
			int size = ((JSONArray)object).length();
			for(int i=0; i<size; i++){
				transObject.put(mapValue(mapping, ((JSONArray)object).get(i)));
			}
			return (T)transObject;
		}

		return object;
	}

	/**
	 * 合并子配置
	 * @param sub
	 * @return 合并后的子配置JSONObject对象
	 */
	private JSONObject mergeMappings(String sub){
		try {
			JSONArray tableNames = null;
			// The sub entry may be an array of table names or an object whose "mapping" array
			// lists them; an absent sub makes get throw, and the catch returns null.
			Object subObject = manifest.get(sub);
			if(subObject instanceof JSONArray){
				tableNames = (JSONArray)subObject;
			} else if(subObject instanceof JSONObject){
				tableNames = ((JSONObject)subObject).getJSONArray("mapping");
			}

			if(tableNames == null || tableNames.length() <= 0) return null;
			JSONObject result = new JSONObject();

			int size = tableNames.length();
			for(int i=0; i<size; i++){
				String tableName = tableNames.getString(i);
				JSONObject table = this.mapping.getJSONObject(tableName);
				// Each listed table is merged into the one result in order; a table name missing
				// from the mapping section throws, so the whole sub-config yields null.
				CBDataMergeUtil.mergeAttribute(table, result, false);
			}

			return result;
		} catch (Exception e) {
			CBLogger.t(e);
		}
		return null;
	}
}
