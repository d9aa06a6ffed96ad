package com.ai.ipu.cache.mem.impl;

import com.ai.ipu.cache.ICache;
import com.ailk.cache.memcache.MemCache;

/**
 * 基于WADE客户端的memcache缓存
 */
public class WadeMemCache implements ICache {
	/**
	 * Every cache operation is handed to this client; the wrapper keeps no other state.
	 */
	private MemCache memCache;

	public WadeMemCache(MemCache memCache) {
		this.memCache = memCache;
	}

	@Override
	public boolean put(Object key, Object value) throws Exception {
		// Keys are stored under their toString() form, so distinct objects with equal strings
		// share one entry, and a null key throws NullPointerException.
		return memCache.set(key.toString(), value);
	}

	@Override
	public Object get(Object key) throws Exception {
		return memCache.get(key.toString());
	}

	@Override
	public boolean remove(Object key) throws Exception {
		return memCache.delete(key.toString());
	}

	@Override
	public void clear() throws Exception {
		memCache.flush();
	}

	@Override
	public void close() throws Exception {
		memCache.close();
	}

	@Override
	public boolean keyExists(String cacheKey) {
		// The key is already a String here, so it is passed on without toString().
		return memCache.keyExists(cacheKey);
	}

	/**
	 * 往缓存中放入值并指定过期时间，单位秒
	 */
	@Override
	public boolean put(Object key, Object value, int secondTimeout) throws Exception {
		// The timeout in seconds is passed through to the client unchanged.
		return memCache.set(key.toString(), value, secondTimeout);
	}
}
