package com.ai.ipu.cache;

/**
 * 缓存操作接口
 */
public interface ICache {

	/**
	 * 往缓存中放入值
	 *
	 * @param key
	 *            缓存key
	 * @param value
	 *            缓存值
	 * @return 是否成功
	 * @throws Exception
	 */
	boolean put(Object key, Object value) throws Exception;

	/**
	 * 根据key从缓存中取值
	 *
	 * @param key
	 *            缓存key
	 * @return 缓存值
	 * @throws Exception
	 */
	Object get(Object key) throws Exception;

	/**
	 * 根据key从缓存中移除值
	 */
	boolean remove(Object key) throws Exception;

	/**
	 * 清空缓存
	 */
	void clear() throws Exception;

	/**
	 * 关闭缓存
	 */
	void close() throws Exception;

	/**
	 * 判断key是否存在
	 */
	boolean keyExists(String cacheKey);

	/**
	 * 往缓存中放入值并指定过期时间，单位秒
	 */
	boolean put(Object key, Object value, int secondTimeout) throws Exception;
}
