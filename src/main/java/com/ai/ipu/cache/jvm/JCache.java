package com.ai.ipu.cache.jvm;

import com.ai.ipu.cache.ICache;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * jvm之内缓存
 */
public class JCache implements ICache {
	private ConcurrentMap<Object, Object> cacheMap = new ConcurrentHashMap<Object, Object>();

	public JCache() {

	}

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
	@Override
	public boolean put(Object key, Object value) throws Exception {
		// A null key or value returns false, since ConcurrentHashMap rejects nulls. The result is
		// otherwise true for both new and replaced keys, but a concurrent change between
		// containsKey and put can make it false.
		if (key == null || value == null) {
			return false;
		}

		// 存在则替换，否则加入
		return (cacheMap.containsKey(key) && (cacheMap.put(key, value) != null))
				|| (!cacheMap.containsKey(key) && (cacheMap.put(key, value) == null));
	}

	/**
	 * 根据key从缓存中取值
	 *
	 * @param key
	 *            缓存key
	 * @return 缓存值
	 * @throws Exception
	 */
	@Override
	public Object get(Object key) throws Exception {
		if (key != null) {
			return cacheMap.get(key);
		}
		return null;
	}

	/**
	 * 根据key从缓存中移除值
	 */
	@Override
	public boolean remove(Object key) throws Exception {
		if (key == null) {
			return false;
		}

		// True only when the key was present.
		Object value = cacheMap.remove(key);
		return value != null;
	}

	/**
	 * 清空缓存
	 */
	@Override
	public void clear() throws Exception {
		cacheMap.clear();
	}

	/**
	 * 关闭缓存，jvm缓存无此操作
	 */
	@Override
	public void close() throws Exception {

	}

	@Override
	public boolean keyExists(String cacheKey) {
		if (cacheKey != null) {
			return cacheMap.containsKey(cacheKey);
		}
		return false;
	}

	/**
	 * 往缓存中放入值并指定过期时间，单位秒；jvm缓存不支持，直接返回false
	 *
	 * @param key
	 * @param value
	 * @param secondTimeout
	 * @return
	 * @throws Exception
	 */
	@Override
	public boolean put(Object key, Object value, int secondTimeout) throws Exception {
		// Expiry is not supported, so nothing is stored.
		return false;
	}

}
