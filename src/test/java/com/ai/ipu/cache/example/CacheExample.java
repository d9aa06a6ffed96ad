/*
 * Puts a greeting into jvm_cache and redis_cache, reads it back and prints it, then calls closeAll
 * and resetCache on the factory.
 */
package com.ai.ipu.cache.example;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;

/**
 * 示例：按名字取jvm缓存和redis缓存，放入值后读回并打印
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        for (String cacheName : new String[] { "jvm_cache", "redis_cache" }) {
            ICache cache = CacheFactory.getCache(cacheName);
            cache.put("greeting", "hello from " + cacheName);
            System.out.println(cacheName + ": " + cache.get("greeting"));
        }
        // closeAll comes before resetCache, the same order the Redis tests use after every test.
        CacheFactory.closeAll();
        CacheFactory.resetCache();
    }
}
