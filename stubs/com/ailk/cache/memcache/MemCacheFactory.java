/*
 * 替身(stand-in)：代替WADE的memcache客户端工厂，每个缓存名保留一个客户端，
 * 服务器取自ipu-cache.xml中该缓存名的servers。
 */
package com.ailk.cache.memcache;

import com.ai.ipu.cache.config.IpuCacheConfig;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemCacheFactory {
	static Map<String, MemCache> caches = new ConcurrentHashMap<String, MemCache>();

	private MemCacheFactory() {
	}

	public static synchronized MemCache getCache(String cacheName) throws Exception {
		MemCache cache = caches.get(cacheName);
		if (cache == null) {
			List<InetSocketAddress> servers = new ArrayList<InetSocketAddress>();
			for (Map<String, String> server : IpuCacheConfig.getCacheServers(cacheName)) {
				servers.add(new InetSocketAddress(server.get("ip"), Integer.parseInt(server.get("port"))));
			}
			cache = new MemCache(cacheName, servers);
			caches.put(cacheName, cache);
		}
		return cache;
	}
}
