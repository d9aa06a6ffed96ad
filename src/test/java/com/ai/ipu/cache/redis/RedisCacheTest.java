/*
 * Runs the IRedisCache contract against live single-node, sentinel and cluster caches, and also
 * covers pub/sub, connection release and per-thread transactions. operations holds the shared
 * sequence of object, byte-array, counter, expiry and hash calls that both singleNode and cluster
 * run, and publishAndSubscribe plays the same role for messaging. tearDown calls closeAll and then
 * resetCache after every test, the same pair closeReleasesConnections uses before it fetches a
 * cache anew.
 */
package com.ai.ipu.cache.redis;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.config.IpuCacheConfigTest;
import com.ai.ipu.cache.redis.impl.JedisClusterCache;
import com.ai.ipu.cache.redis.impl.JedisTransaction;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import redis.clients.jedis.JedisPool;

public class RedisCacheTest {

    @After
    public void tearDown() {
        CacheFactory.closeAll();
        CacheFactory.resetCache();
    }

    /**
     * 对象、byte[]、计数、过期与map操作
     */
    private static void operations(IRedisCache cache) throws Exception {
        // A HashMap is used so that a non-string object has to survive the round trip, and equals
        // then compares contents.
        HashMap<String, Integer> value = new HashMap<>();
        value.put("a", 1);
        assertTrue(cache.put("ipu:obj", value));
        assertEquals(value, cache.get("ipu:obj"));
        assertTrue(cache.keyExists("ipu:obj"));
        assertTrue(cache.remove("ipu:obj"));
        assertFalse(cache.remove("ipu:obj"));
        assertNull(cache.get("ipu:obj"));
        // An empty key is expected to give null rather than an error.
        assertNull(cache.get(""));

        // With byte-array keys the value read back is expected to be a byte[] that is equal
        // element by element.
        byte[] key = "ipu:bytes".getBytes();
        assertTrue(cache.put(key, new byte[] { 1, 2 }));
        assertArrayEquals(new byte[] { 1, 2 }, (byte[]) cache.get(key));
        assertTrue(cache.remove(key));

        // Removing the counter first fixes the expected values: incr on a missing key gives 1, and
        // incrBy 10 then gives 11.
        cache.remove("ipu:count");
        assertEquals(Long.valueOf(1), cache.incr("ipu:count"));
        assertEquals(Long.valueOf(11), cache.incrBy("ipu:count", 10));
        // expire and expireAt return 1 when the key exists; an expireAt time one second in the
        // past (in seconds, hence the division by 1000) deletes the key at once, so the next
        // expire returns 0.
        assertEquals(Long.valueOf(1), cache.expire("ipu:count", 100));
        assertEquals(Long.valueOf(1), cache.expireAt("ipu:count", System.currentTimeMillis() / 1000 - 1));
        assertFalse(cache.keyExists("ipu:count"));
        assertEquals(Long.valueOf(0), cache.expire("ipu:count", 100));

        // The map is removed first so that the length check counts only the fields written here: a
        // and b from putMap, then c written twice.
        cache.remove("ipu:map");
        assertTrue(cache.putMap("ipu:map", ImmutableMap.of("a", "1", "b", "2")));
        assertTrue(cache.putMapElement("ipu:map", "c", "3"));
        // Overwriting field c is still expected to report true, which leaves three fields with c
        // holding 4.
        assertTrue(cache.putMapElement("ipu:map", "c", "4"));
        assertEquals(3, cache.getMapLens("ipu:map"));
        assertEquals(Arrays.asList("c", "b", "a"), new ArrayList<>(cache.getMapKeys("ipu:map")));
        assertEquals(3, cache.getMapVals("ipu:map").size());
        // takeMapVals is expected to give values in the order the fields are asked for, and an
        // empty list, not null, for a missing hash.
        assertEquals(Arrays.asList("1", "4"), cache.takeMapVals("ipu:map", "a", "c"));
        assertTrue(cache.takeMapVals("ipu:none", "a").isEmpty());
        // After a and c are deleted only b remains, so a reads as absent and b still reads 2.
        assertTrue(cache.delMapElement("ipu:map", "a", "c"));
        assertFalse(cache.mapElementExist("ipu:map", "a"));
        assertNull(cache.getElementValue("ipu:map", "a"));
        assertEquals("2", cache.getElementValue("ipu:map", "b"));

        // The timeout is in seconds; the 2.1-second sleep leaves over a second of margin.
        assertTrue(cache.put("ipu:ttl", "v", 1));
        assertEquals("v", cache.get("ipu:ttl"));
        Thread.sleep(2100);
        assertFalse(cache.keyExists("ipu:ttl"));
    }

    /**
     * 一个缓存在自己的线程上订阅，另一个缓存发布，返回发布所得的接收者数
     */
    private static Long publishAndSubscribe(final String cacheName) throws Exception {
        // The latch is counted down in onSubscribe, so the publish below is sent only once the
        // subscription is live; a Redis message published with no subscriber is dropped.
        final CountDownLatch subscribed = new CountDownLatch(1);
        // Messages arrive on the subscriber thread, so they are handed over through a blocking
        // queue that the test thread polls with a timeout.
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final AbstractPubSubListener listener = new AbstractPubSubListener() {
            @Override
            public void onSubscribe(String channel, int subscribedChannels) {
                subscribed.countDown();
            }

            @Override
            public void onMessage(String channel, String message) {
                received.add(message);
            }
        };
        // A Jedis subscription blocks its thread until unsubscribe, so it runs on its own thread;
        // the RuntimeException wrap lets a checked failure leave the lambda.
        Thread subscriber = new Thread(() -> {
            try {
                ((IRedisCache) CacheFactory.getCache(cacheName)).subscribe(listener, "ipu:channel");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        subscriber.start();
        assertTrue(subscribed.await(5, TimeUnit.SECONDS));

        IRedisCache cache = (IRedisCache) CacheFactory.getCache(cacheName);
        Long receivers = cache.publish("ipu:channel", "hello");
        assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
        // unsubscribe ends the blocking subscribe so the subscriber thread can finish; join waits
        // at most five seconds.
        listener.unsubscribe();
        subscriber.join(5000);

        // Bad arguments are expected to give negative codes instead of exceptions: -2 for an empty
        // channel, as String or byte[], -3 for an empty message, and -1 for a channel of another
        // type such as an Integer.
        assertEquals(Long.valueOf(-2), cache.publish("", "hello"));
        assertEquals(Long.valueOf(-3), cache.publish("ipu:channel", ""));
        assertEquals(Long.valueOf(-2), cache.publish(new byte[0], "hello".getBytes()));
        assertEquals(Long.valueOf(-1), cache.publish(1, "hello"));
        // Returns the receiver count of the first publish, which the two callers check
        // differently.
        return receivers;
    }

    @Test
    public void singleNode() throws Exception {
        // redis_cache is expected to come back as a JedisTransaction, the type whose commit and
        // rollback are called below with no transaction open.
        ICache cache = CacheFactory.getCache("redis_cache");
        assertTrue(cache instanceof JedisTransaction);
        operations((IRedisCache) cache);

        cache.put("ipu:clear", "v");
        cache.clear();
        assertFalse(cache.keyExists("ipu:clear"));

        // 未开事务时提交与回滚什么也不做
        ((IRedisCache) cache).commit();
        ((IRedisCache) cache).rollback();
    }

    @Test
    public void sentinelReachesMaster() throws Exception {
        ICache cache = CacheFactory.getCache("redis_sentinel_cache");
        assertTrue(cache.put("ipu:sentinel", "v"));
        // The sentinel cache is expected to reach the same master as redis_cache, so a value
        // written through one is read through the other.
        assertEquals("v", CacheFactory.getCache("redis_cache").get("ipu:sentinel"));
        assertTrue(cache.remove("ipu:sentinel"));
    }

    @Test
    public void cluster() throws Exception {
        ICache cache = CacheFactory.getCache("redis_cluster_cache");
        assertTrue(cache instanceof JedisClusterCache);
        operations((IRedisCache) cache);
        // clear on the cluster cache is expected to throw with exactly that message.
        try {
            cache.clear();
            fail();
        } catch (Exception e) {
            assertEquals("集群不支持clear", e.getMessage());
        }
    }

    @Test
    public void pubSubOnSingleNode() throws Exception {
        assertEquals(Long.valueOf(1), publishAndSubscribe("redis_cache"));
    }

    @Test
    public void pubSubOnCluster() throws Exception {
        // 集群中发布只计本节点的接收者，订阅者可能连在别的节点
        assertTrue(publishAndSubscribe("redis_cluster_cache") >= 0);
    }

    @Test
    public void closeReleasesConnections() throws Exception {
        ICache cache = CacheFactory.getCache("redis_cache");
        cache.put("ipu:close", "v");
        // The pool is fetched by name so its active count can be watched: one borrowed connection
        // while the cache is held, none after close.
        JedisPool pool = RedisCacheFactory.getJedisPool("redis_cache");
        assertEquals(1, pool.getNumActive());
        CacheFactory.close("redis_cache", cache);
        assertEquals(0, pool.getNumActive());

        // 再次取得时借用新的连接，不沿用已还回连接池的连接
        assertEquals("v", CacheFactory.getCache("redis_cache").get("ipu:close"));
        assertEquals(1, pool.getNumActive());
        // After closeAll and resetCache the old pool is expected to be closed, yet getCache below
        // still has to serve the stored value.
        CacheFactory.closeAll();
        CacheFactory.resetCache();
        assertTrue(pool.isClosed());
        assertEquals("v", CacheFactory.getCache("redis_cache").get("ipu:close"));

        // The cluster cache is only reset, not closed, before it is fetched again, and the value w
        // is still expected to be readable.
        CacheFactory.getCache("redis_cluster_cache").put("ipu:close", "w");
        CacheFactory.resetCache();
        assertEquals("w", CacheFactory.getCache("redis_cluster_cache").get("ipu:close"));
    }

    @Test
    public void transactionQueuesUntilCommitAndRollbackDrops() throws Exception {
        IRedisCache plain = (IRedisCache) CacheFactory.getCache("redis_cache");
        // The keys are removed first through the plain cache so the absence checks start from
        // nothing and the committed incr leaves ipu:tx:count at 1, making the plain incr after
        // commit give 2.
        for (String key : new String[] { "ipu:tx:a", "ipu:tx:b", "ipu:tx:map", "ipu:tx:count", "ipu:tx:c" }) {
            plain.remove(key);
        }

        IRedisCache tx = (IRedisCache) CacheFactory.getCache("redis_transaction_cache");
        assertTrue(tx.put("ipu:tx:a", "1"));
        // 同一线程再次取得时沿用尚未提交的事务
        assertTrue(CacheFactory.getCache("redis_transaction_cache").put("ipu:tx:b", "2", 100));
        assertTrue(tx.putMapElement("ipu:tx:map", "f", "v"));
        // Inside the transaction incr is expected to give null, since the command is queued rather
        // than run.
        assertNull(tx.incr("ipu:tx:count"));
        // 事务中的读取看到已提交的数据，也不丢掉排队的命令
        assertFalse(tx.keyExists("ipu:tx:a"));
        assertNull(tx.get("ipu:tx:a"));
        // Until commit none of the queued writes are visible through the plain cache.
        assertFalse(plain.keyExists("ipu:tx:a"));
        assertFalse(plain.keyExists("ipu:tx:b"));
        assertFalse(plain.keyExists("ipu:tx:map"));
        assertFalse(plain.keyExists("ipu:tx:count"));

        // Commit goes through the factory by cache name rather than through the cache object, and
        // applies the calling thread's transaction.
        CacheFactory.commit("redis_transaction_cache");
        assertEquals("1", plain.get("ipu:tx:a"));
        assertEquals("2", plain.get("ipu:tx:b"));
        assertEquals("v", plain.getElementValue("ipu:tx:map", "f"));
        assertEquals(Long.valueOf(2), plain.incr("ipu:tx:count"));

        // A transaction cache fetched after commit is expected to read the committed values.
        tx = (IRedisCache) CacheFactory.getCache("redis_transaction_cache");
        assertTrue(tx.keyExists("ipu:tx:a"));
        assertEquals("1", tx.get("ipu:tx:a"));
        assertEquals(1, tx.getMapLens("ipu:tx:map"));
        assertEquals(Arrays.asList("f"), new ArrayList<>(tx.getMapKeys("ipu:tx:map")));
        assertEquals(Arrays.asList("v"), tx.getMapVals("ipu:tx:map"));
        assertEquals(Arrays.asList("v"), tx.takeMapVals("ipu:tx:map", "f"));
        assertTrue(tx.mapElementExist("ipu:tx:map", "f"));
        assertEquals("v", tx.getElementValue("ipu:tx:map", "f"));
        assertTrue(tx.put("ipu:tx:c", "3"));
        assertTrue(tx.remove("ipu:tx:a"));
        // Rollback drops both queued commands, so ipu:tx:c never appears and ipu:tx:a, queued for
        // removal, still exists.
        CacheFactory.rollback("redis_transaction_cache");
        assertFalse(plain.keyExists("ipu:tx:c"));
        assertTrue(plain.keyExists("ipu:tx:a"));
    }

    @Test
    public void eachThreadCommitsAndClosesItsOwnCache() throws Exception {
        IRedisCache plain = (IRedisCache) CacheFactory.getCache("redis_cache");
        plain.remove("ipu:tx:main");
        plain.remove("ipu:tx:other");
        ICache tx = CacheFactory.getCache("redis_transaction_cache");
        tx.put("ipu:tx:main", "1");

        // The other thread gets, commits and closes its own transaction cache; its commit is
        // expected to apply only its write, leaving the main thread's queued put pending, as the
        // check below shows.
        Thread other = new Thread(() -> {
            try {
                ICache otherTx = CacheFactory.getCache("redis_transaction_cache");
                otherTx.put("ipu:tx:other", "2");
                CacheFactory.commit("redis_transaction_cache");
                CacheFactory.close("redis_transaction_cache", otherTx);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        other.start();
        other.join(5000);
        assertFalse(plain.keyExists("ipu:tx:main"));

        // The main thread's commit then applies its own put; after close no connection of the
        // transaction pool is expected to remain active.
        CacheFactory.commit("redis_transaction_cache");
        assertEquals("1", plain.get("ipu:tx:main"));
        assertEquals("2", plain.get("ipu:tx:other"));
        CacheFactory.close("redis_transaction_cache", tx);
        assertEquals(0, RedisCacheFactory.getJedisPool("redis_transaction_cache").getNumActive());
    }

    @Test
    public void refusesRedisCacheWithoutServers() throws Exception {
        // A redis cache declared without servers registers without error; the failure is expected
        // only when getCache builds it, as an IllegalArgumentException with that message.
        IpuCacheConfig.parseIpuConfig(IpuCacheConfigTest.element("caches", ImmutableMap.of(),
                IpuCacheConfigTest.element("cache", ImmutableMap.of("name", "redis_no_server", "type", "redis"))),
                "test");
        try {
            CacheFactory.getCache("redis_no_server");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("请确认server是否配置正确", e.getMessage());
        }
    }
}
