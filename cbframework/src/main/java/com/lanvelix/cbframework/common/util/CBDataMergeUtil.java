package com.lanvelix.cbframework.common.util;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据合并工具类
 * 
 * <p>
 * 实现Attribute-JSON/JSON-JSON/Attribute-Attribute合并为JSON/JSON-Attribute/Attribute-Attribute的合并
 * <p>
 * 
 * <pre>
 * 键值对合并有以下几种方式：
 * 
 * Attribute2JSON
 * Attribute合并为JSON结构
 * Attribute合并为JSON结构，并且转化固定的值
 * Attribute合并为JSON结构，如果JSON已存在值，根据数据丢弃
 * Attribute合并为JSON结构，如果JSON已存在值，根据数据丢弃，如果相同，则丢弃
 * 
 * JSON2Attribute
 * JSON合并为Attribute结构
 * JSON合并为Attribute结构，并且转化固定的值
 * JSON合并为Attribute结构，如果Attribute已存在值，根据数据丢弃
 * JSON合并为Attribute结构，如果Attribute已存在值，根据数据丢弃，如果相同，则丢弃
 * 
 * Attribute2Attribute
 * Attribute合并为Attribute结构
 * Attribute合并为Attribute结构，并且转化固定的值
 * Attribute合并为Attribute结构，如果Attribute已存在值，根据数据丢弃
 * Attribute合并为Attribute结构，如果Attribute已存在值，根据数据丢弃，如果相同，则丢弃
 * 
 * JSON2JSON
 * JSON合并为JSON结构
 * JSON合并为JSON结构，并且转化固定的值
 * JSON合并为JSON结构，如果JSON已存在值，根据数据丢弃
 * JSON合并为JSON结构，如果JSON已存在值，根据数据丢弃，如果相同，则丢弃
 * </pre>
 * 
 * 提供方法解释如下：
 * <ul>
 * <li><a href="#_Attribute2JSON">Attribute2JSON</a></li>
 * <li><a href="#_JSON2Attribute">JSON2Attribute</a></li>
 * <li><a href="#_Attribute2Attribute">Attribute2Attribute</a></li>
 * <li><a href="#_JSON2JSON">JSON2JSON</a></li>
 * </ul>
 * 
 * <br />
 * <h4><a name="_Attribute2JSON">Attribute2JSON</a></h4>
 * 
 * <pre>
 * Attribute合并为JSON结构
 * 注：以下方法顺序为:例mergeAttribute(ele, json)为从Attribute(ele)往JSON(json)进行数据合并
 * 
 * mergeAttribute(ele, json)
 * 描述:ele的attribute往json合并,json存在值则覆盖
 * @param &lt;code&gt;ele&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;json&lt;/code&gt; 合并数据的json
 * @return 无
 * 
 * mergeAttribute(ele, json, isCover)
 * 描述:ele的attribute往json合并
 * @param &lt;code&gt;ele&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;json&lt;/code&gt; 合并数据的json
 * @param &lt;code&gt;isCover&lt;/code&gt; json存在值覆盖标志(覆盖:true 不覆盖:false)
 * @return 无
 * 
 * mergeAttribute(attrArray, ele, json)
 * 描述:ele的attribute往json合并(值固定)
 * @param &lt;code&gt;attrArray&lt;/code&gt; ele的属性名
 * @param &lt;code&gt;ele&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;json&lt;/code&gt; 合并数据的json
 * @return 无
 * 
 * mergeAttribute(attrArray, ele, json, isCover)
 * 描述:ele的attribute往json合并(值固定)
 * @param &lt;code&gt;attrArray&lt;/code&gt; JSONArray格式的ele与json的键值数组数据
 * @param &lt;code&gt;ele&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;json&lt;/code&gt; 合并数据的json
 * @param &lt;code&gt;isCover&lt;/code&gt; json存在值覆盖标志(覆盖:true,不覆盖:false)
 * @return 无
 * 
 * </pre>
 * 
 * <br />
 * <h4><a name="_JSON2Attribute">JSON2Attribute</a></h4>
 * 
 * <pre>
 * JSON合并为Attribute结构
 * 注：以下方法顺序为:例mergeAttribute(json, ele)为从JSON(json)往Attribute(ele)进行数据合并
 * 
 * mergeAttribute(json, ele)
 * 描述:json往ele合并,ele存在值则覆盖
 * @param &lt;code&gt;json&lt;/code&gt; 合并数据的json
 * @param &lt;code&gt;ele&lt;/code&gt; 合并的元素
 * @return 无
 * 
 * mergeAttribute(json, ele, isCover)
 * 描述:json往ele合并
 * @param &lt;code&gt;json&lt;/code&gt; 合并数据的json
 * @param &lt;code&gt;ele&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;isCover&lt;/code&gt; ele存在值覆盖标志(覆盖:true,不覆盖:false)
 * @return 无
 * 
 * mergeAttribute(attrArray, json, ele)
 * 描述:json往ele合并(值固定)
 * @param &lt;code&gt;attrArray&lt;/code&gt; json的属性名数组
 * @param &lt;code&gt;json&lt;/code&gt; 合并数据的json
 * @param &lt;code&gt;ele&lt;/code&gt; 合并的元素
 * @return 无
 * 
 * mergeAttribute(attrArray, json, ele, isCover)
 * 描述:json往ele合并(值固定)
 * @param &lt;code&gt;attrArray&lt;/code&gt; JSONArray格式的ele与json的键值数组数据
 * @param &lt;code&gt;json&lt;/code&gt; 合并数据的json
 * @param &lt;code&gt;ele&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;isCover&lt;/code&gt; ele存在值覆盖标志(覆盖:true,不覆盖:false)
 * @return 无
 * 
 * </pre>
 * 
 * <br />
 * <h4><a name="_Attribute2Attribute">Attribute2Attribute</a></h4>
 * 
 * <pre>
 * Attribute合并为Attribute结构
 * 注：以下方法顺序为:例mergeAttribute(ale1, ele2)为从Attribute(ale1)往Attribute(ele2)进行数据合并
 * 
 * mergeAttribute(ale1, ele2)
 * 描述:ale1往ele2合并,ele2存在值则覆盖
 * @param &lt;code&gt;ale1&lt;/code&gt; 合并数据的ele1
 * @param &lt;code&gt;ele2&lt;/code&gt; 合并的元素
 * @return 无
 * 
 * mergeAttribute(attrArray, ele1, ele2)
 * 描述:ele1往ele2合并(值固定)
 * @param &lt;code&gt;attrArray&lt;/code&gt; ele1的属性名数组
 * @param &lt;code&gt;ele1&lt;/code&gt; 合并数据的ele1
 * @param &lt;code&gt;ele2&lt;/code&gt; 合并的元素
 * @return 无
 * 
 * mergeAttribute(attrArray, ele1, ele2, isCover)
 * 描述:ele1往ele2合并(值固定)
 * @param &lt;code&gt;attrArray&lt;/code&gt; JSONArray格式的ele与json的键值数组数据
 * @param &lt;code&gt;ele1&lt;/code&gt; 合并数据的ele1
 * @param &lt;code&gt;ele2&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;isCover&lt;/code&gt; ele2存在值覆盖标志(覆盖:true,不覆盖:false)
 * @return 无
 * 
 * mergeAttribute(ale1, ele2, isCover)
 * 描述:ale1往ele2合并
 * @param &lt;code&gt;ale1&lt;/code&gt; 合并数据的ele1
 * @param &lt;code&gt;ele2&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;isCover&lt;/code&gt; ele2存在值覆盖标志(覆盖:true,不覆盖:false)
 * @return 无
 * 
 * </pre>
 * 
 * <br />
 * <h4><a name="_JSON2JSON">JSON2JSON</a></h4>
 * 
 * <pre>
 * JSON合并为JSON结构
 * 注：以下方法顺序为:例mergeAttribute(json1, json2)为从JSON(json1)往JSON(json2)进行数据合并
 * 
 * mergeAttribute(json1, json2)
 * 描述:json1往json2合并,json2存在值则覆盖
 * @param &lt;code&gt;json1&lt;/code&gt; 合并数据的json1
 * @param &lt;code&gt;json2&lt;/code&gt; 合并的元素
 * @return 无
 * 
 * mergeAttribute(json1, json2, isCover)
 * 描述:json1往json2合并
 * @param &lt;code&gt;json1&lt;/code&gt; 合并数据的json1
 * @param &lt;code&gt;json2&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;isCover&lt;/code&gt; json2存在值覆盖标志(覆盖:true,不覆盖:false)
 * @return 无
 * 
 * mergeAttribute(attrArray, json1, json2, isCover)
 * 描述:json1往json2合并(值固定)
 * @param &lt;code&gt;attrArray&lt;/code&gt; JSONArray格式的json1与json2的键值数组数据
 * @param &lt;code&gt;json1&lt;/code&gt; 合并数据的json1
 * @param &lt;code&gt;json2&lt;/code&gt; 合并的元素
 * @param &lt;code&gt;isCover&lt;/code&gt; json2存在值覆盖标志(覆盖:true,不覆盖:false)
 * @return 无
 * 
 * </pre>
 * 
 * <br />
 * 注意：所有的实现方法的的异常都为,例如attrArray中的json不存在srcKey,则直接抛出JSONException
 */
public class CBDataMergeUtil {

	/** JSONArray格式中ele与json的键值数组数据的老键 */
	public static final String ATTR_SRCKEY = "srcKey";

	/** JSONArray格式中ele与json的键值数组数据的新键 */
	public static final String ATTR_DESTKEY = "deskKey";

	/** JSONArray格式中ele与json的键值数组数据的值，如果此键存在，值为这个值 */
	public static final String ATTR_VALUE = "value";

	/**
	 * Attribute2JSON</br>
	 * ele的attribute往json合并,json存在值则覆盖
	 * 
	 * @param ele
	 *            合并的元素
	 * @param json
	 *            合并数据的json
	 * @return 无
	 */
	public static void mergeAttribute(Element ele, JSONObject json) throws JSONException {
		CBDataMergeUtil.mergeAttribute(ele, json, true);
	}

	/**
	 * Attribute2JSON</br>
	 * ele的attribute往json合并
	 * 
	 * @param ele
	 *            合并的元素
	 * @param json
	 *            合并数据的json
	 * @param isCover
	 *            json存在值覆盖标志(覆盖:true,不覆盖:false)
	 * @return 无
	 */
	@SuppressWarnings("unchecked")
	public static void mergeAttribute(Element ele, JSONObject json, boolean isCover) throws JSONException {
		// Attribute values are always written as strings. With isCover false, a key already
		// present in json keeps its value, even when that value is JSONObject.NULL.
		List<Attribute> attributes = (List<Attribute>) ele.attributes();
		for (final Attribute attribute : attributes) {
			String attrName = attribute.getName();
			if (!isCover && json.has(attrName)) {
				continue;
			}
			json.put(attrName, attribute.getValue());
		}
	}

	/**
	 * Attribute2JSON</br>
	 * ele的attribute往json合并(值固定)
	 * 
	 * @param attrArray
	 *            ele的属性名
	 * @param ele
	 *            合并的元素
	 * @param json
	 *            合并数据的json
	 * @return 无
	 */
	public static void mergeAttribute(String[] attrArray, Element ele, JSONObject json) throws JSONException {
		// Always overwrites. Names absent on ele are skipped, and attributes not listed are not
		// copied.
		for (String attrName : attrArray) {
			String attrValue=ele.attributeValue(attrName, null);
			if(attrValue!=null)
			{
				json.put(attrName, attrValue);
			}
		}
	}

	/**
	 * Attribute2JSON</br>
	 * ele的attribute往json合并(值固定)
	 * 
	 * @param attrArray
	 *            JSONArray格式的ele与json的键值数组数据
	 * @param ele
	 *            合并的元素
	 * @param json
	 *            合并数据的json
	 * @param isCover
	 *            json存在值覆盖标志(覆盖:true,不覆盖:false)
	 * @return 无
	 */
	public static void mergeAttribute(JSONArray attrArray, Element ele, JSONObject json, boolean isCover)
			throws JSONException {
		int size = attrArray.length();
		for (int i = 0; i < size; i++) {
			// Every entry must be a JSONObject holding srcKey. Otherwise a JSONException stops the
			// loop, and entries already processed stay merged.
			JSONObject jsonObject = attrArray.getJSONObject(i);
			String srcKey = jsonObject.getString(CBDataMergeUtil.ATTR_SRCKEY);
			// The target name comes from the entry's "deskKey" field. When that field is absent,
			// srcKey is reused.
			String destKey = jsonObject.optString(CBDataMergeUtil.ATTR_DESTKEY, srcKey);
			String newVal = ele.attributeValue(srcKey);
			// Here isCover only selects the resolveValue rule. The target json is never checked
			// for destKey. The constant keeps its JSON type, so a number never equals a string
			// attribute.
			Object result = CBDataMergeUtil.resolveValue(newVal, jsonObject.opt(CBDataMergeUtil.ATTR_VALUE), isCover);
			// A null result leaves the target untouched, so nothing is ever removed.
			if (result != null) {
				json.put(destKey, result);
			}
		}
	}

	/**
	 * JSON2Attribute</br>
	 * JSON合并为Attribute结构,json2存在值则覆盖
	 * 
	 * @param json1
	 *            合并数据的json1
	 * @param json2
	 *            合并的元素
	 * @return 无
	 */
	public static void mergeAttribute(JSONObject json1, Element json2) throws JSONException {
		CBDataMergeUtil.mergeAttribute(json1, json2, true);
	}

	/**
	 * JSON2Attribute</br>
	 * JSON合并为Attribute结构
	 * 
	 * @param json1
	 *            合并数据的json1
	 * @param json2
	 *            合并的元素
	 * @param isCover
	 *            json2存在值覆盖标志(覆盖:true,不覆盖:false)
	 * @return 无
	 */
	public static void mergeAttribute(JSONObject json1, Element json2, boolean isCover) throws JSONException {

		Iterator<String> it = json1.keys();
		String key = null;
		while (it.hasNext()) {
			key = it.next();
			// A key counts as present only when json2 already has that attribute. With isCover
			// false, that attribute keeps its value.
			if (!isCover && json2.attributeValue(key) != null) {
				continue;
			}
			// Non-string JSON values are stored as their string form.
			json2.addAttribute(key, json1.optString(key, null));
		}
	}

	/**
	 * JSON2Attribute</br>
	 * JSON合并为Attribute结构(值固定)
	 * 
	 * @param attrArray
	 *            json1的属性名数组
	 * @param json1
	 *            合并数据的json1
	 * @param json2
	 *            合并的元素
	 * @return 无
	 */
	public static void mergeAttribute(String[] attrArray, JSONObject json1, Element json2) {
		for (String attrName : attrArray) {
			String attrValue=json1.optString(attrName, null);
			if(attrValue!=null)
			{
				json2.addAttribute(attrName, attrValue);
			}
		}
	}

	/**
	 * JSON2Attribute</br>
	 * JSON合并为Attribute结构(值固定)
	 * 
	 * @param attrArray
	 *            JSONArray格式的json1与json2的键值数组数据
	 * @param json1
	 *            合并数据的json1
	 * @param json2
	 *            合并的元素
	 * @param isCover
	 *            json2存在值覆盖标志(覆盖:true,不覆盖:false)
	 * @return 无
	 */
	public static void mergeAttribute(JSONArray attrArray, JSONObject json1, Element json2, boolean isCover)
			throws JSONException {
		int size = attrArray.length();
		for (int i = 0; i < size; i++) {
			JSONObject jsonObject = attrArray.getJSONObject(i);
			String srcKey = jsonObject.getString(CBDataMergeUtil.ATTR_SRCKEY);
			String destKey = jsonObject.optString(CBDataMergeUtil.ATTR_DESTKEY, srcKey);
			// A missing srcKey yields null, so with isCover false the entry's value is written
			// instead.
			String newVal = json1.optString(srcKey, null);
			String result = CBDataMergeUtil.resolveValue(newVal, jsonObject.optString(CBDataMergeUtil.ATTR_VALUE, null),
					isCover);
			if (result != null) {
				json2.addAttribute(destKey, result);
			}
		}
	}

	/**
	 * Attribute2Attribute</br>
	 * ele1往ele2合并,ele2存在值则覆盖
	 * 
	 * @param ele1
	 *            合并数据的ele1
	 * @param ele2
	 *            合并的元素
	 * @return 无
	 */
	public static void mergeAttribute(Element ele1, Element ele2) {
		CBDataMergeUtil.mergeAttribute(ele1, ele2, true);
	}

	/**
	 * Attribute2Attribute</br>
	 * ele1往ele2合并
	 * 
	 * @param ele1
	 *            合并数据的ele1
	 * @param ele2
	 *            合并的元素
	 * @param isCover
	 *            ele2存在值覆盖标志(覆盖:true,不覆盖:false)
	 * @return 无
	 */
	@SuppressWarnings("unchecked")
	public static void mergeAttribute(Element ele1, Element ele2, boolean isCover) {
		// Same rule as the JSON version: isCover false keeps every attribute that ele2 already
		// has.
		List<Attribute> attributes = (List<Attribute>) ele1.attributes();
		for (final Attribute attribute : attributes) {
			String attrName = attribute.getName();
			if (!isCover && ele2.attributeValue(attrName) != null) {
				continue;
			}
			ele2.addAttribute(attrName, attribute.getValue());
		}
	}

	/**
	 * Attribute2Attribute</br>
	 * ele1往ele2合并(值固定)
	 * 
	 * @param attrArray
	 *            JSONArray格式的ele与json的键值数组数据
	 * @param ele1
	 *            合并数据的ele1
	 * @param ele2
	 *            合并的元素
	 * @return 无
	 */
	public static void mergeAttribute(JSONArray attrArray, Element ele1, Element ele2) throws JSONException {
		// Fixes isCover to false. A missing source attribute falls back to the entry's value, and
		// a present one is always copied.
		CBDataMergeUtil.mergeAttribute(attrArray, ele1, ele2, false);
	}

	/**
	 * Attribute2Attribute</br>
	 * ele1往ele2合并(值固定)
	 * 
	 * @param attrArray
	 *            ele1的属性名数组
	 * @param ele1
	 *            合并数据的ele1
	 * @param ele2
	 *            合并的元素
	 * @return 无
	 */
	public static void mergeAttribute(String[] attrArray, Element ele1, Element ele2) {
		for (String attrName : attrArray) {
			String attrValue=ele1.attributeValue(attrName, null);
			if(attrValue!=null)
			{
				ele2.addAttribute(attrName, attrValue);
			}
		}
	}

	/**
	 * Attribute2Attribute</br>
	 * ele1往ele2合并(值固定)
	 * 
	 * @param attrArray
	 *            JSONArray格式的ele与json的键值数组数据
	 * @param ele1
	 *            合并数据的ele1
	 * @param ele2
	 *            合并的元素
	 * @param isCover
	 *            ele2存在值覆盖标志(覆盖:true,不覆盖:false)
	 * @return 无
	 */
	public static void mergeAttribute(JSONArray attrArray, Element ele1, Element ele2, boolean isCover)
			throws JSONException {
		int size = attrArray.length();
		for (int i = 0; i < size; i++) {
			JSONObject jsonObject = attrArray.getJSONObject(i);
			String srcKey = jsonObject.getString(CBDataMergeUtil.ATTR_SRCKEY);
			String destKey = jsonObject.optString(CBDataMergeUtil.ATTR_DESTKEY, srcKey);
			// Absent attributes come back as null rather than an empty string, which is what lets
			// resolveValue fall back to the constant.
			String newVal = ele1.attributeValue(srcKey, null);
			String result = CBDataMergeUtil.resolveValue(newVal, jsonObject.optString(CBDataMergeUtil.ATTR_VALUE, null),
					isCover);
			if (result != null) {
				ele2.addAttribute(destKey, result);
			}
		}
	}

	/**
	 * JSON2JSON</br>
	 * JSON1往JSON2合并,JSON2存在值则覆盖
	 * 
	 * @param json1
	 *            合并数据的json1
	 * @param json2
	 *            合并的元素
	 * @return 无
	 */
	public static void mergeAttribute(JSONObject json1, JSONObject json2) throws JSONException {
		CBDataMergeUtil.mergeAttribute(json1, json2, true);
	}

	/**
	 * JSON2JSON</br>
	 * JSON1往JSON2合并
	 * 
	 * @param json1
	 *            合并数据的json1
	 * @param json2
	 *            合并的元素
	 * @param isCover
	 *            json2存在值覆盖标志(覆盖:true,不覆盖:false)
	 * @return 无
	 */
	@SuppressWarnings("unchecked")
	public static void mergeAttribute(JSONObject json1, JSONObject json2, boolean isCover) throws JSONException {
		Iterator<String> it = json1.keys();
		String key = null;
		while (it.hasNext()) {
			key = it.next();
			if (!isCover && json2.has(key)) {
				continue;
			}
			// With isCover true, every key of json1 replaces the same key in json2.
			json2.put(key, json1.opt(key));
		}
	}

	/**
	 * JSON2JSON</br>
	 * JSON1往JSON2合并(值固定)
	 * 
	 * @param attrArray
	 *            json1的属性名数组
	 * @param json1
	 *            合并数据的json1
	 * @param json2
	 *            合并的元素
	 * @return 无
	 */
	public static void mergeAttribute(String[] attrArray, JSONObject json1, JSONObject json2) throws JSONException {
		for (String attrName : attrArray) {
			// JSONObject.NULL is not null here, so an explicit JSON null is copied too.
			Object attrValue=json1.opt(attrName);
			if(attrValue!=null)
			{
				json2.put(attrName, attrValue);
			}
		}
	}

	/**
	 * JSON2JSON</br>
	 * JSON1往JSON2合并(值固定)
	 * 
	 * @param attrArray
	 *            JSONArray格式的json1与json2的键值数组数据
	 * @param json1
	 *            合并数据的json1
	 * @param json2
	 *            合并的元素
	 * @return 无
	 */
	public static void mergeAttribute(JSONArray attrArray, JSONObject json1, JSONObject json2) throws JSONException {

		// Fixes isCover to false, so any present source value is copied even when it equals the
		// entry's value.
		CBDataMergeUtil.mergeAttribute(attrArray, json1, json2, false);
	}

	/**
	 * JSON2JSON</br>
	 * JSON1往JSON2合并(值固定)
	 * 
	 * @param attrArray
	 *            JSONArray格式的json1与json2的键值数组数据
	 * @param json1
	 *            合并数据的json1
	 * @param json2
	 *            合并的元素
	 * @param isCover
	 *            json2存在值覆盖标志(覆盖:true,不覆盖:false)
	 * @return 无
	 */
	public static void mergeAttribute(JSONArray attrArray, JSONObject json1, JSONObject json2, boolean isCover)
			throws JSONException {
		int size = attrArray.length();
		for (int i = 0; i < size; i++) {
			JSONObject jsonObject = attrArray.getJSONObject(i);
			String srcKey = jsonObject.getString(CBDataMergeUtil.ATTR_SRCKEY);
			String destKey = jsonObject.optString(CBDataMergeUtil.ATTR_DESTKEY, srcKey);
			// The source value keeps its JSON type, so nested objects and numbers are written as
			// they are rather than as strings.
			Object newVal = json1.opt(srcKey);
			Object result = CBDataMergeUtil.resolveValue(newVal, jsonObject.opt(CBDataMergeUtil.ATTR_VALUE), isCover);
			if (result != null) {
				json2.put(destKey, result);
			}
		}
	}

	/**
	 * Decides what gets written, and null means skip. Callers pass isCover as the third argument.
	 * With true, a missing source is skipped, a source equal to the constant is skipped, and
	 * anything else is written as is. With false, a missing source gives the constant (null if
	 * there is none), and a present source is written. Example: source "A" with constant "A" is
	 * skipped under true and written as "A" under false. An absent source with constant "0" is
	 * skipped under true and gives "0" under false.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T resolveValue(T newVal, T constantVal, boolean equals) {
		T result;
		if (newVal == null) {
			if (equals == false) {
				result = constantVal;
			} else {
				result = newVal;
			}
		} else {
			if (equals) {
				// constantVal may be null, and equals(null) is false, so a present source is then
				// always written.
				if (!newVal.equals(constantVal)) {
					result = newVal;
				} else {
					result = null;
				}
			} else {
				result = newVal;
			}
		}
		return result;
	}
}
