/*
 * 替身(stand-in)：代替WADE的memcache客户端，交给spymemcached。
 */
package com.ailk.cache.memcache;

import java.net.InetSocketAddress;
import java.util.List;

import net.spy.memcached.MemcachedClient;

public class MemCache {
	private String cacheName;
	private MemcachedClient client;

	MemCache(String cacheName, List<InetSocketAddress> servers) throws Exception {
		this.cacheName = cacheName;
		this.client = new MemcachedClient(servers);
	}

	public boolean set(String key, Object value) throws Exception {
		return set(key, value, 0);
	}

	public boolean set(String key, Object value, int secondTimeout) throws Exception {
		return client.set(key, secondTimeout, value).get();
	}

	public Object get(String key) {
		return client.get(key);
	}

	public boolean delete(String key) throws Exception {
		return client.delete(key).get();
	}

	public boolean keyExists(String key) {
		return client.get(key) != null;
	}

	public void flush() throws Exception {
		client.flush().get();
	}

	/**
	 * 关闭客户端，工厂下次重新创建
	 */
	public void close() {
		MemCacheFactory.caches.remove(cacheName, this);
		client.shutdown();
	}
}
