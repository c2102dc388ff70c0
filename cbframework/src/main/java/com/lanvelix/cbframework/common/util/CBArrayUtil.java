/*
 * Compares byte arrays in two ways. isEqual matches from the end backward, and when lengths may
 * differ it retries from the front, so a shared suffix or prefix counts as a match. compare gives
 * a signed ordering. The shorter overloads pass failOnDifferentLength as true.
 */
package com.lanvelix.cbframework.common.util;

/**
 * byte数组工具类</br>
 * 实现byte数组的比较等功能
 */
public class CBArrayUtil {
	/**
	 * 架构内部使用：byte数组比较 <br/>
	 * （完全匹配用）
	 */
	public static boolean isEqual(byte[] bSrc, byte[] bDest) {
		return CBArrayUtil.isEqual(bSrc, bDest, true);
	}

	/**
	 * 架构内部使用：byte数组比较 <br/>
	 * （部分匹配，比如：错误码，结尾匹配用）
	 */
	public static boolean isEqual(byte[] bSrc, byte[] bDest, boolean failOnDifferentLength) {
		// 所有值都相同为匹配
		boolean isEqual = true;

		// Holds how many positions are compared: the shorter array's length. If lengths must match
		// and they differ, false is returned before any byte is read.
		int len = 0;

		// 需要对比的位数取短位数
		if (failOnDifferentLength && (bSrc.length != bDest.length)) {
			return false;
		} else if (bSrc.length < bDest.length) {
			len = bSrc.length;
		} else {
			len = bDest.length;
		}

		// 从尾部开始往前匹配以决定是否一致
		for (int i = 0; i < len; i++) {
			// 相同位匹配 一旦有不同位，直接跳出循环
			if (bSrc[bSrc.length - 1 - i] != bDest[bDest.length - 1 - i]) {
				// The comparison runs from the tail, so {1,2,3} against {2,3} in loose mode
				// compares 3/3 and then 2/2, and it matches.
				isEqual = false;
				break;
			}
		}

		// In loose mode a failed tail match is retried from the front. For {1,2,3} against {1,2}
		// the tail check fails on 3 vs 2, but the head check matches 1/1 and 2/2, so the result is
		// true. Two empty arrays also give true.
		if (failOnDifferentLength) {
			if (isEqual) {
				isEqual = (bSrc.length == bDest.length);
			}
		} else {
			// 前部匹配用，只要比较短的部分相同，就是匹配
			if (!isEqual) {
				// 所有值都相同为匹配
				isEqual = true;

				// 从头部开始往后匹配以决定是否一致
				for (int i = 0; i < len; i++) {
					// 相同位匹配 一旦有不同位，直接跳出循环
					if (bSrc[i] != bDest[i]) {
						isEqual = false;
						break;
					}
				}
			}
		}

		return isEqual;
	}

	/**
	 * 架构内部使用：byte数组比较 <br/>
	 * compare(src, dest)=0:两值相等
	 * compare(src, dest)>0:src>dest
	 * compare(src, dest)<0:src<dest
	 */
	public static int compare(byte[] src, byte[] dest) {
		return compare(src, dest, true);
	}

	/**
	 * 架构内部使用：byte数组比较 <br/>
	 * compare(src, dest)=0:两值相等
	 * compare(src, dest)>0:src>dest
	 * compare(src, dest)<0:src<dest
	 */
	public static int compare(byte[] src, byte[] dest, boolean failOnDifferentLength) {
		// Nulls are ordered before byte comparison: two nulls are equal, and a null sorts below
		// any array.
		if (src == null && dest == null) {
			// 如果两个都为null那么就相等
			return 0;
		} else if (dest == null) {
			// src大
			return Integer.MAX_VALUE;
		} else if (src == null) {
			// dest大
			return Integer.MIN_VALUE;
		}

		int ret = 0;
		int len = Math.min(src.length, dest.length);
		for (int i = 0; i < len; i++) {
			if (src[i] != dest[i]) {
				// Java bytes are signed, so (byte)0x80 is -128 and sorts below 0x01.
				ret = src[i] - dest[i];
				break;
			}
		}

		// When one array is a prefix of the other, length decides: {1,2} against {1,2,3} gives -1.
		// With the flag false, the two compare as 0.
		if (failOnDifferentLength && 0 == ret) {
			// 对于包含关系，认为>被包含的
			ret = src.length - dest.length;
		}

		return ret;
	}
}
