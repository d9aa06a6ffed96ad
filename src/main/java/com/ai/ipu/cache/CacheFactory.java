/*
 * Returns an ICache for a cache name, choosing the backend from the cache type in the
 * configuration and using redis when none is configured. Jvm caches live in one process-wide map
 * and are created once per name. Redis caches are recorded per thread, so commit, rollback and
 * close on that thread act on the instance it was given. A caller gets a cache, uses it, commits
 * or rolls back, then closes it.
 */
package com.ai.ipu.cache;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.jvm.JCache;
import com.ai.ipu.cache.mem.impl.WadeMemCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;
import com.ai.ipu.cache.redis.impl.JedisTransaction;
import com.ailk.cache.memcache.MemCacheFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

/**
 * 缓存获取工厂
 */
public class CacheFactory {

    // 存放jvm缓存，取得时候如果没有即补充
    private static Map<String, ICache> caches = new ConcurrentHashMap<String, ICache>();

    // 存放redis缓存，redis连接按线程取得，缓存也按线程存放
    private static final ThreadLocal<Map<String, ICache>> redisCaches = ThreadLocal.withInitial(HashMap::new);
    
    /**
     * Used when no cache_type is configured. It goes through CacheType.valueOf, which is
     * case-sensitive, so it and every configured type must spell an enum constant exactly; "Redis"
     * would throw IllegalArgumentException.
     */
    public final static String DEFAULT_CACHE_TYPE = "redis";
    
    private CacheFactory() {
    }

    public enum CacheType {
        //MEMCACHE
        mem,
        //REDIS
        redis,
        //JVM缓存
        jvm,
        /**
         * 封装过的memcache
         */
        wadeMem;
    }
    
    public static ICache getCache(CacheType type,String cacheName) throws Exception {
        return createCache(type, cacheName);
    }
	
	/**
	 * 根据cacheName从配置文件获取缓存类型并获取对象
	 * @param cacheName
	 * @return
	 * @throws Exception 
	 */
	public static ICache getCache(String cacheName) throws Exception {
		String cacheType = IpuCacheConfig.getCacheType(cacheName);
		// getCacheType returns null both for a name missing from the configuration and for an
		// entry without a type, and both cases become redis.
		cacheType = (cacheType == null ? DEFAULT_CACHE_TYPE : cacheType);
		return getCache(CacheType.valueOf(cacheType), cacheName);
	}

    private static ICache createCache(CacheType type,String cacheName) throws Exception {
        switch (type) {
        case redis:
        	ICache redisCache;
        	// Only clientType JedisCluster, in any letter case, selects the cluster client. Every
        	// other value, including a sentinel setting, goes to getJedis, which picks between
        	// single-node and sentinel pools itself.
        	String jedisType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
        	if("JedisCluster".equalsIgnoreCase(jedisType)) {
        		redisCache = new JedisClusterCache(RedisCacheFactory.getJedisCluster(cacheName));
        	}else {
        		Jedis jedis = RedisCacheFactory.getJedis(cacheName);
        		// 本线程的事务尚未提交时沿用同一个缓存，不在同一连接上再开事务
        		if (jedis.getClient().isInMulti() && redisCaches.get().containsKey(cacheName)) {
        			return redisCaches.get().get(cacheName);
        		}
        		redisCache = new JedisTransaction(jedis,cacheName);
        	}
        	// Replaces any earlier entry for this name on this thread, so later commit, rollback
        	// and close calls on this thread reach the newest instance.
        	redisCaches.get().put(cacheName, redisCache);
            return redisCache;
        case jvm:
            if (!caches.containsKey(cacheName)) {
                ICache cache = new JCache();
                // Two threads may both pass the containsKey check and build a JCache, but
                // putIfAbsent keeps the first one and the get below returns it to both.
                caches.putIfAbsent(cacheName, cache);
            }
            return caches.get(cacheName);
        case mem:
        case wadeMem:
            // Both mem and wadeMem land here, and each call wraps the memcache client in a new
            // WadeMemCache that is not stored.
            return new WadeMemCache(MemCacheFactory.getCache(cacheName));
		default:
			break;
        }
        return null;
    }
    
    /**
     * 是否IPU的缓存
     *
     * @param cacheName 缓存名
     * @return 是否使用IPU的缓存
     * @throws Exception
     */
    public static boolean isIpuCache(String cacheName) throws Exception {
        Map<String, Object> cacheEntity = IpuCacheConfig.getCacheEntity(cacheName);
        if (cacheEntity == null || cacheEntity.isEmpty()) {
            return false;
        } else {
            return true;
        }
    }

    public static void close(String cacheName,ICache cache) throws Exception {
    	if (cache == null) {
            return;
        }
        // Closes the cache only when it equals the instance this thread recorded under cacheName,
        // so instances from other threads are not closed here.
        if (cache instanceof JedisTransaction && cache.equals(redisCaches.get().get(cacheName))) {
            ((JedisTransaction) cache).close();
        }
        if (cache instanceof JedisClusterCache && cache.equals(redisCaches.get().get(cacheName))) {
        	((JedisClusterCache) cache).close();
        }
    }
    
    public static void closeAll() {
        Iterator<Map.Entry<String, ICache>> it = caches.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, ICache> entry = it.next();
            // Each jvm cache is closed in its own try, so one failure does not stop the loop.
            try {
                entry.getValue().close();
            } catch (Exception e) {
            }
        }
        //关闭redis的连接,避免资源耗尽
        RedisCacheFactory.closeAll();
    }
    
    /**
     * Clears jvm caches for every thread but only the current thread's redis entries, then
     * releases this thread's connections and every pool and cluster.
     */
    public static void resetCache() {
        caches.clear();
        redisCaches.get().clear();
        RedisCacheFactory.resetRedis();
    }
    /**
     * 提交缓存事务
     * @param cacheName
     */
    public static void commit(String cacheName)
    {
    	ICache cache = redisCaches.get().get(cacheName);
    	 // A commit is sent only when this thread holds a redis cache for the name and its
    	 // needTranscation attribute is true; otherwise nothing happens.
    	 if (cache != null && IpuCacheConfig.needTranscation(cacheName)) {
    		 if(cache instanceof JedisTransaction) {
    			((JedisTransaction)cache).commit();
    		 	}
    		 if(cache instanceof JedisClusterCache) {
    		 	((JedisClusterCache)cache).commit();
    		 	}
    	 	}
    }
    /**
     * 回滚缓存事务
     * @param cacheName
     */
    public static void rollback(String cacheName)
    {
    	 ICache cache = redisCaches.get().get(cacheName);
    	 // Same condition as commit: a rollback is issued only for a recorded instance whose
    	 // configuration enables needTranscation.
    	 if (cache != null && IpuCacheConfig.needTranscation(cacheName)) {
			if (cache instanceof JedisTransaction) {
				((JedisTransaction) cache).rollback();
			}
			if (cache instanceof JedisClusterCache) {
				((JedisClusterCache) cache).rollback();
			}
		 }
    }
}
