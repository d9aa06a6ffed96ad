/*
 * 替身(stand-in)：代替IPU基础库的序列化接口。
 */
package com.ai.ipu.basic.util.serial;

public interface ISerializable {

	byte[] encode(Object object) throws Exception;

	Object decode(byte[] bytes) throws Exception;
}
