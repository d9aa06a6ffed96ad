/*
 * 替身(stand-in)：代替IPU基础库的日志工厂，交给SLF4J输出。
 */
package com.ai.ipu.basic.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpuLoggerFactory {

	private IpuLoggerFactory() {
	}

	public static ILogger createLogger(Class<?> clazz) {
		final Logger logger = LoggerFactory.getLogger(clazz);
		return new ILogger() {
			@Override
			public void debug(String message) {
				logger.debug(message);
			}

			@Override
			public void error(String message, Object... args) {
				logger.error(message, args);
			}
		};
	}
}
