/*
 * Checks whether a string is null or has zero length.
 */
package com.lanvelix.cbframework.common.util;

/**
 * 字符串工具类
 */
public class CBStringUtil {

	/**
	 * null或长度为0时为空
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
