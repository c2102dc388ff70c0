package com.lanvelix.cbframework.common.util;

import com.lanvelix.cbframework.log.CBLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Query string utils.
 * 
 */
public class CBQueryStringUtil {

	private static final String DEFAULT_ENCODING = "UTF8";

	/**
	 * Convert URL query string into URL parameters map.
	 * 
	 * @param queryString
	 *            query string
	 * @return param map
	 */
	public static Map<String, String> toMap(String queryString) {
		try {
			return toMap(queryString, null);
		} catch (UnsupportedEncodingException e) {
			CBLogger.t(e);
			return null;
		}
	}

	/**
	 * Convert URL query string into URL parameters map.
	 * 
	 * @param queryString
	 *            query string
	 * @param encoding
	 *            parameters encoding <null> means <UTF8>
	 * @return param map
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, String> toMap(String queryString, String encoding)
			throws UnsupportedEncodingException {
		if (queryString == null) {
			return null;
		}
		if (encoding == null) {
			encoding = DEFAULT_ENCODING;
		}
		Map<String, String> paramMap = new LinkedHashMap<String, String>();
		StringTokenizer st = new StringTokenizer(queryString, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			// a key without '=' carries no value
			if (pair.indexOf('=') < 0) {
				paramMap.put(pair, null);
				continue;
			}
			String key = pair.substring(0, pair.indexOf('='));
			String value = URLDecoder.decode(
					pair.substring(pair.indexOf('=') + 1), encoding);
			paramMap.put(key, value);
		}
		return paramMap;
	}

	/**
	 * Convert URL parameters map into URL query string.
	 * 
	 * @param map
	 *            param map
	 * @return string query string
	 */
	public static String toQueryString(Map<String, String> map) {
		try {
			return toQueryString(map, null);
		} catch (UnsupportedEncodingException e) {
			CBLogger.t(e);
			return null;
		}
	}

	/**
	 * Convert URL parameters map into URL query string.
	 * 
	 * @param map
	 *            parameters map
	 * @param encoding
	 *            parameters encoding <null> means <UTF8>
	 * @return string query string
	 * @throws UnsupportedEncodingException
	 */
	public static String toQueryString(Map<String, String> map, String encoding)
			throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (encoding == null) {
			encoding = DEFAULT_ENCODING;
		}
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append(entry.getKey());
			String val = entry.getValue();
			if (val != null) {
				sb.append("=");
				sb.append(URLEncoder.encode(val, encoding));
			}
			sb.append("&");
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
}
