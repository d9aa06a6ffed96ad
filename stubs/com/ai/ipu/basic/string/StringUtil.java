/*
 * 替身(stand-in)：代替IPU基础库的字符串工具类。
 */
package com.ai.ipu.basic.string;

public class StringUtil {

	private StringUtil() {
	}

	public static boolean isEmpty(String str) {
		return str == null || str.isEmpty();
	}
}
