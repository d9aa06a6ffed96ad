/*
 * Wraps one Jedis connection as an IRedisCache, turning each cache call into Redis commands on
 * that connection. Values stored under String keys are encoded by the shared SERIALIZER on write
 * and decoded on read, while byte[] keys store and return raw bytes. The connection held in
 * redisCache is the only mutable state: keyExists replaces it with a fresh one from
 * RedisCacheFactory, looked up by cacheName, when a command fails, and close hands it back to the
 * factory. Hash operations map to Redis hash commands, and hash field names come back in
 * descending string order.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.basic.util.serial.DefaultSerializable;
import com.ai.ipu.basic.util.serial.ISerializable;
import com.ai.ipu.cache.redis.IRedisCache;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;

public class JedisCache implements IRedisCache {

    /**
     * Reassigned by keyExists after a failed command, so every other method uses whatever
     * connection is current at the time of the call.
     */
    protected Jedis redisCache;
    /**
     * Used only to fetch a replacement connection from RedisCacheFactory.
     */
    protected String cacheName;

    /**
     * Shared by all instances; put encodes and get decodes with it, so a value written by put with
     * a String key must be read with get using a String key.
     */
    protected static final ISerializable SERIALIZER = new DefaultSerializable();

    public JedisCache(Jedis jedis, String cacheName) {
        this.redisCache = jedis;
        this.cacheName = cacheName;
    }

    /**
     * Returns true only when Redis replies OK. A String key is sent as its UTF-8 bytes with the
     * value encoded by SERIALIZER, while a byte[] key expects the value to already be a byte[].
     * For any other key type nothing is sent, result stays empty and false is returned after the
     * error call.
     */
    @Override
    public boolean put(Object key, Object value) throws Exception {
        String result = "";
        try {
            if (key instanceof String)
                result = redisCache.set(key.toString().getBytes(StandardCharsets.UTF_8), SERIALIZER.encode(value));
            else if (key instanceof byte[])
                result = redisCache.set((byte[]) key, (byte[]) value);
            else
                IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
        } catch (NullPointerException e) {
            // The key message is raised only for a null or empty String key; the value message is
            // raised in every case that reaches this catch.
            if (key instanceof String && StringUtil.isEmpty((String) key))
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }

        if ("OK".equalsIgnoreCase(result)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * String keys are checked with keyExists before GET, so a missing key, a dropped connection or
     * a failed check all give null. byte[] keys skip that check and return the stored bytes
     * undecoded.
     */
    @Override
    public Object get(Object key) throws Exception {
        if (key instanceof String) {
            if (StringUtil.isEmpty((String) key)) {
                return null;
            } else {
                if (keyExists((String) key)) {
                    return SERIALIZER.decode(redisCache.get(key.toString().getBytes(StandardCharsets.UTF_8)));
                }
            }
        } else if (key instanceof byte[]) {
            return redisCache.get((byte[]) key);
        }
        return null;
    }

    @Override
    public boolean remove(Object key) throws Exception {
        // Stays -1 for unsupported key types so false is returned; DEL returns the number of keys
        // removed, so 1 means the entry existed and is now gone.
        long result = -1;
        if (key instanceof String) {
            result = redisCache.del((String) key);
        } else if (key instanceof byte[]) {
            result = redisCache.del((byte[]) key);
        }

        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void clear() throws Exception {
        // Empties the whole Redis database selected on this connection, not just keys written
        // through this object.
        redisCache.flushDB();
    }

    /**
     * Returns false without querying if the connection is down. If EXISTS throws, it also returns
     * false and tries to swap in a new connection.
     */
    @Override
    public boolean keyExists(String cacheKey) {
        try {
            if (!redisCache.isConnected()) {
                return false;
            }
            return redisCache.exists(cacheKey);
        } catch (Exception e) {
            try {
                // Errors from QUIT are ignored because the connection is being discarded either
                // way.
                redisCache.quit();
            } catch (Exception e1) {
            }

            // 重新连接
            boolean needRefetch = true;
            try {
                close();
            } catch (Exception e1) {
                // If the old connection cannot be handed back to the factory, no new one is
                // fetched and redisCache keeps the failed connection.
                needRefetch = false;
            }
            // 再次获取连接
            if (needRefetch) {
                try {
                    redisCache = RedisCacheFactory.getJedis(cacheName);
                    // Even after a successful reconnect the answer is false, so the caller treats
                    // the key as absent for this one call.
                    return false;
                } catch (Exception e1) {
                    IpuUtility.error("再次获取连接失败！");
                }
            }
            return false;
        }
    }

    /**
     * Same check and reconnect path as the String overload, for raw byte keys.
     */
    public boolean keyExists(byte[] cacheKey) {
        try {
            if (!redisCache.isConnected()) {
                return false;
            }
            return redisCache.exists(cacheKey);
        } catch (Exception e) {

            try {
                redisCache.quit();
            } catch (Exception e1) {
            }

            // 重新连接
            boolean needRefetch = true;
            try {
                close();
            } catch (Exception e1) {
                needRefetch = false;
            }
            // 再次获取连接
            if (needRefetch) {
                try {
                    redisCache = RedisCacheFactory.getJedis(cacheName);
                    return false;
                } catch (Exception e1) {
                    IpuUtility.error("再次获取连接失败！");
                }
            }
            return false;
        }
    }

    @Override
    public Long incr(String key) {
        return redisCache.incr(key);
    }

    @Override
    public Long incrBy(String key, long step) {
        return redisCache.incrBy(key, step);
    }

    @Override
    public Long expire(String key, int timeoutSeconds) {
        return redisCache.expire(key, timeoutSeconds);
    }

    @Override
    public Long expireAt(String key, long timestamp) {
        return redisCache.expireAt(key, timestamp);
    }

    /**
     * Same flow as the two-argument put but through SETEX, so the entry expires after
     * timeoutSeconds.
     */
    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        String result = "";
        try {
            if (key instanceof String)
                result = redisCache.setex(key.toString().getBytes(StandardCharsets.UTF_8), timeoutSeconds, SERIALIZER.encode(value));
            else if (key instanceof byte[])
                result = redisCache.setex((byte[]) key, timeoutSeconds, (byte[]) value);
            else
                IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
        } catch (NullPointerException e) {
            if (key instanceof String && StringUtil.isEmpty((String) key))
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }

        if ("OK".equalsIgnoreCase(result)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        // HMSET replies OK once all fields in map are written.
        String result = redisCache.hmset(key, map);
        if ("OK".equalsIgnoreCase(result)) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public long getMapLens(String key) {
        return redisCache.hlen(key);
    }

    @Override
    public Set<String> getMapKeys(String key) {
        // Reverses natural string order: hash fields a, c, b come back as c, b, a.
        Set<String> result = new TreeSet<String>(new DescendingComparator());
        result.addAll(redisCache.hkeys(key));
        return result;
    }

    @Override
    public List<String> getMapVals(String key) {
        return redisCache.hvals(key);
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        // A missing hash gives an empty list instead of HMGET's list of nulls, one per field.
        if (this.keyExists(key))
            return redisCache.hmget(key, fields);
        else
            return new ArrayList<>();
    }

    class DescendingComparator implements Comparator<String> {
        @Override
        public int compare(String s1, String s2) {
            return s2.compareTo(s1);
        }
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        long result = redisCache.hdel(key, elements);
        // HDEL counts fields actually removed, so true means at least one listed element existed.
        if (result > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        long result = redisCache.hset(key, element, value);
        // 新增返回1，更新返回0，都已保存
        if (result >= 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        return redisCache.hexists(key, element);
    }

    @Override
    public void close() throws Exception {
        RedisCacheFactory.closeJedis(redisCache);
    }

    /**
     * Returns -2 for an empty channel, -3 for an empty message, -1 when the channel is neither
     * String nor byte[], and otherwise the number of subscribers Redis reports as receiving it. A
     * String channel expects a String message, a byte[] channel a byte[] message.
     */
    @Override
    public Long publish(Object channel, Object message) throws Exception {
        if (channel instanceof String) {
            if (StringUtil.isEmpty((String) channel)) {
                return -2L;
            } else {
                if (StringUtil.isEmpty((String) message)) {
                    return -3L;
                } else {
                    return redisCache.publish((String) channel, (String) message);
                }
            }
        } else if (channel instanceof byte[]) {
            if (ArrayUtil.isEmpty((byte[]) channel)) {
                return -2L;
            } else {
                if (ArrayUtil.isEmpty((byte[]) message)) {
                    return -3L;
                } else {
                    return redisCache.publish((byte[]) channel, (byte[]) message);
                }
            }
        }
        return -1L;
    }

    @Override
    public void subscribe(AbstractPubSubListener listener, String... channels) throws Exception {
        // Jedis subscribe blocks the calling thread until the listener unsubscribes, so this
        // connection serves no other calls meanwhile.
        redisCache.subscribe(listener, channels);
    }

    @Override
    public String getElementValue(String key, String element) {
        // Sends HEXISTS before HGET; a missing field gives null.
        if (mapElementExist(key, element)) {
            return redisCache.hget(key, element);
        } else {
            return null;
        }
    }

    /**
     * Does nothing; each write above is sent to Redis as soon as its method runs.
     */
    @Override
    public void commit() {
    }

    @Override
    public void rollback() {
    }

}
