/*
 * 替身(stand-in)：代替IPU基础库的工具类，只含抛错方法。
 */
package com.ai.ipu.basic.util;

public class IpuUtility {

	private IpuUtility() {
	}

	public static void error(String message) {
		throw new RuntimeException(message);
	}

	public static void error(String message, Throwable cause) {
		throw new RuntimeException(message, cause);
	}
}
