/*
 * 替身(stand-in)：代替IPU基础库的数组工具类。
 */
package com.ai.ipu.basic.util;

public class ArrayUtil {

	private ArrayUtil() {
	}

	public static boolean isEmpty(byte[] array) {
		return array == null || array.length == 0;
	}
}
