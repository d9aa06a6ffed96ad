/*
 * 替身(stand-in)：代替IPU基础库的日志接口，只含本项目调用的方法。
 */
package com.ai.ipu.basic.log;

public interface ILogger {

	void debug(String message);

	void error(String message, Object... args);
}
