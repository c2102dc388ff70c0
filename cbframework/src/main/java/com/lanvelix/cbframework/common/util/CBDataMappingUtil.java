/*
 * Reads a JSON mapping definition from a raw resource once, when the class loads. mapping passes a
 * JSONObject or JSONArray to that definition under the given id and returns any other value
 * unchanged.
 */
package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.CBFramework;
import com.lanvelix.cbframework.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 请求/返回DataMapping工具类 </br>
 * 针对JSON数据的字段、集合、Attribute的转换
 */
public class CBDataMappingUtil {
	/**
	 * JSONMapping实例
	 */
	private static CBJSONMapping jsonMapping;

	/**
	 * 定义json转换map<br />
	 * 注：JSONMapping的定义文件路径定义到R文件
	 */
	static {
		// If the resource or parse fails, the exception is swallowed and jsonMapping stays null.
		try {
			jsonMapping = new CBJSONMapping(CBFramework.getApplication().getResources()
					.openRawResource(R.raw.cbframework_datamapping));
		} catch (Exception e) {
			// 读取定义文件失败时忽略异常
		}
	}

	/**
	 * 转换JSON<br />
	 * TODO:JSON具体的结构需要具体确认
	 * 
	 * @param datamappingId
	 *            JSONMapping标识
	 * @param source
	 *            JSONObject,JSONArray数据
	 * @return 转换后的数据
	 */
	@SuppressWarnings("unchecked")
	public static <T> T mapping(String datamappingId, T source) {
		// Only JSON containers are mapped. Any other value, null included, is returned as given.
		if ((source instanceof JSONObject) || (source instanceof JSONArray)){
			return (T) jsonMapping.mapping(datamappingId, source); 
		} else {
			return source;
		}
	}
}
