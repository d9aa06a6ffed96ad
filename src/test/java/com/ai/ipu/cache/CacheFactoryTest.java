/*
 * Exercises caches obtained from CacheFactory by name against the ICache contract: the in-process
 * "jvm_cache", "wade_mem_cache", and a cache of type "mem" that is registered at run time through
 * IpuCacheConfig.parseIpuConfig with a tree built by IpuCacheConfigTest.element. Each test drives
 * put, get, keyExists and remove on one cache and asserts the flags and values returned.
 */
package com.ai.ipu.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.config.IpuCacheConfigTest;
import com.google.common.collect.ImmutableMap;

import org.junit.Test;

public class CacheFactoryTest {

    @Test
    public void jvmCache() throws Exception {
        ICache cache = CacheFactory.getCache("jvm_cache");
        // Expects the factory to hand back the very same instance for a repeated name, so state
        // written through one reference is seen through the other.
        assertSame(cache, CacheFactory.getCache("jvm_cache"));

        // Overwriting an existing key still reports true, and the later value wins, as the get
        // below checks.
        assertTrue(cache.put("k", "v1"));
        assertTrue(cache.put("k", "v2"));
        assertEquals("v2", cache.get("k"));
        assertTrue(cache.keyExists("k"));
        assertTrue(cache.remove("k"));
        // A second remove of the same key is expected to report false, so remove tells whether
        // anything was actually deleted.
        assertFalse(cache.remove("k"));
        assertFalse(cache.keyExists("k"));

        cache.put("a", 1);
        cache.clear();
        assertNull(cache.get("a"));

        // For this cache an expiring put and a null key are both expected to be refused with false
        // rather than an exception, and keyExists on null likewise gives false.
        assertFalse(cache.put("k", "v", 10));
        assertFalse(cache.put(null, "v"));
        assertFalse(cache.keyExists(null));
    }

    @Test
    public void wadeMemCache() throws Exception {
        ICache cache = CacheFactory.getCache("wade_mem_cache");

        assertTrue(cache.put("ipu_mem_key", "v"));
        assertEquals("v", cache.get("ipu_mem_key"));
        assertTrue(cache.keyExists("ipu_mem_key"));
        assertTrue(cache.remove("ipu_mem_key"));
        assertNull(cache.get("ipu_mem_key"));

        assertTrue(cache.put("ipu_mem_expire", "v", 1));
        assertEquals("v", cache.get("ipu_mem_expire"));
        // Sleeping 2.1 seconds leaves more than a second of margin past the one-second expiry
        // before keyExists is checked.
        Thread.sleep(2100);
        assertFalse(cache.keyExists("ipu_mem_expire"));
    }

    @Test
    public void memTypeIsServedByMemcache() throws Exception {
        IpuCacheConfig.parseIpuConfig(IpuCacheConfigTest.element("caches", ImmutableMap.of(),
                IpuCacheConfigTest.element("cache", ImmutableMap.of("name", "mem_cache", "type", "mem"),
                        IpuCacheConfigTest.element("servers", ImmutableMap.of(),
                                IpuCacheConfigTest.element("server", ImmutableMap.of("ip", "127.0.0.1", "port", "11211"))))),
                "test");
        ICache cache = CacheFactory.getCache("mem_cache");

        assertTrue(cache.put("ipu_mem_type", "v"));
        assertEquals("v", cache.get("ipu_mem_type"));
        assertTrue(cache.remove("ipu_mem_type"));
    }
}
