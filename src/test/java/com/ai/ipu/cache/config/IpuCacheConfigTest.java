/*
 * Checks IpuCacheConfig lookups for caches that are configured before the tests run, and the
 * parseIpuConfig path that registers caches from an in-memory tree. element builds that tree: for
 * an element E, key "E_attr" holds its attributes and key "E" holds the list of child maps built
 * the same way. Other test classes reuse element to register caches before calling CacheFactory.
 */
package com.ai.ipu.cache.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.cache.CacheFactory;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class IpuCacheConfigTest {

    /**
     * 按Dom4jHelper.getAll()的形状构造一个元素
     */
    @SafeVarargs
    public static HashMap<String, Object> element(String name, Map<String, String> attrs, Map<String, Object>... children) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(name + "_attr", attrs);
        map.put(name, Arrays.asList(children));
        return map;
    }

    @Test
    public void readsCacheFromConfigFile() throws Exception {
        assertEquals("redis", IpuCacheConfig.getCacheType("redis_cache"));
        assertEquals("Jedis", IpuCacheConfig.getCacheAttr("redis_cache", "clientType"));
        // An attribute that the cache does not declare is expected to come back as null, not as an
        // empty string.
        assertNull(IpuCacheConfig.getCacheAttr("redis_cache", "auth"));
        // Expects the configured clientType, JedisCluster, rather than the supplied default Jedis.
        assertEquals("JedisCluster", IpuCacheConfig.getCacheDefaultAttr("redis_cluster_cache", "clientType", "Jedis"));
        assertEquals("mymaster", IpuCacheConfig.getCacheDefaultAttr("redis_cache", "masterName", "mymaster"));

        List<Map<String, String>> servers = IpuCacheConfig.getCacheServers("redis_cluster_cache");
        assertEquals(3, servers.size());
        assertEquals("127.0.0.1", servers.get(0).get("ip"));
        assertEquals("7000", servers.get(0).get("port"));

        assertEquals("ipu", IpuCacheConfig.getTenantID("redis_cache"));
        // The fixed name joins the cache name and its version with an underscore; here the version
        // is expected to be 0.0.
        assertEquals("redis_cache_0.0", IpuCacheConfig.getFixedCacheName("redis_cache"));
        assertTrue(IpuCacheConfig.needTranscation("redis_transaction_cache"));
        assertFalse(IpuCacheConfig.needTranscation("redis_cache"));
        assertFalse(IpuCacheConfig.needResson("redis_cache"));
        assertTrue(CacheFactory.isIpuCache("jvm_cache"));
    }

    @Test
    public void unknownCacheIsNotConfigured() throws Exception {
        assertNull(IpuCacheConfig.getCacheType("no_such_cache"));
        // An unknown name is expected to give a null type and to be reported as not an IPU cache,
        // without throwing.
        assertFalse(CacheFactory.isIpuCache("no_such_cache"));
    }

    @Test
    public void registersCachesFromConfigCentre() throws Exception {
        HashMap<String, Object> data = element("caches", ImmutableMap.of(),
                element("cache", ImmutableMap.of("name", "centre_cache", "type", "jvm"),
                        element("config", ImmutableMap.of("name", "version", "value", "1.2")),
                        element("servers", ImmutableMap.of(),
                                element("server", ImmutableMap.of("ip", "127.0.0.1", "port", "6379")))));

        // With a config child named version whose value is 1.2, the returned map is expected to be
        // keyed by the fixed name centre_cache_1.2, while getCacheType and getCacheServers below
        // still take the plain name.
        Map<String, Object> caches = IpuCacheConfig.parseIpuConfig(data, "configCentre");

        assertTrue(caches.containsKey("centre_cache_1.2"));
        assertEquals("jvm", IpuCacheConfig.getCacheType("centre_cache"));
        assertEquals("6379", IpuCacheConfig.getCacheServers("centre_cache").get(0).get("port"));
    }

    @Test
    public void refusesEmptyConfigCentreData() throws Exception {
        // An empty tree is expected to be refused with a RuntimeException whose message contains
        // the source name that was passed in.
        try {
            IpuCacheConfig.parseIpuConfig(new HashMap<String, Object>(), "configCentre");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("configCentre"));
        }
    }
}
