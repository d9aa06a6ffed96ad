/*
 * Wraps a Redis cache so that, when the cache name is configured for transactions, write commands
 * are queued on a MULTI block opened in the constructor. They are sent only when commit calls
 * exec, or dropped when rollback calls discard. A connection in MULTI mode cannot return read
 * results, so reads borrow a separate pooled connection and see only committed data. When no
 * transaction was opened, each override delegates to the parent JedisCache. Callers issue writes,
 * then commit or rollback, then close, which closes the transaction before the parent connection.
 */
package com.ai.ipu.cache.redis.impl;

import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.ArrayUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.redis.RedisCacheFactory;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.util.Pool;

public class JedisTransaction extends JedisCache {
    /**
     * Null when the cache name is not configured for transactions, and every override checks it
     * first. The keyExists overloads replace it when they reconnect.
     */
    protected Transaction transaction;

    public JedisTransaction(Jedis jedis, String cacheName) {
        super(jedis, cacheName);

        if (IpuCacheConfig.needTranscation(cacheName)) {
            // From here on redisCache only queues commands, which is why reads go through
            // reader().
            transaction = redisCache.multi();
        }
    }

    /**
     * 事务中的连接只排队命令，读取时从连接池另借一个连接，读到的是已提交的数据
     */
    private Jedis reader() {
        try {
            // The client type defaults to Jedis, and any other configured value selects the
            // sentinel pool.
            String jedisType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
            Pool<Jedis> pool = "Jedis".equals(jedisType) ? RedisCacheFactory.getJedisPool(cacheName)
                    : RedisCacheFactory.getJedisSentinelPool(cacheName);
            // Callers hold the borrowed connection in try-with-resources, so closing it hands it
            // back to the pool.
            return pool.getResource();
        } catch (Exception e) {
            IpuUtility.error("获取读取连接失败！", e);
        }
        // Reached only after the error has been logged, when the pool or a connection from it
        // could not be obtained.
        return null;
    }

    @Override
    public boolean put(Object key, Object value) throws Exception {
        if (transaction == null)
            return super.put(key, value);

        Response<String> result = null;

        try {
            if (key instanceof String) {
                // String keys are sent as UTF-8 bytes and values are encoded by SERIALIZER, which
                // get uses to decode them again.
                result = transaction.set(key.toString().getBytes(StandardCharsets.UTF_8), SERIALIZER.encode(value));
            } else if (key instanceof byte[]) {
                // With a byte[] key the value is stored as raw bytes without serialization.
                result = transaction.set((byte[]) key, (byte[]) value);
            } else {
                IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
            }
        } catch (NullPointerException e) {
            if (key instanceof String && StringUtil.isEmpty((String) key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }

        // A non-null Response only means the SET was queued. The server's reply exists only after
        // exec in commit.
        if (result != null) {
            return true;
        }

        return false;
    }

    @Override
    public Object get(Object key) throws Exception {
        if (transaction == null)
            return super.get(key);

        if (key instanceof String) {
            if (StringUtil.isEmpty((String) key)) {
                return null;
            }
            // A missing String key returns null without calling the decoder. keyExists itself
            // borrows another reader connection.
            if (keyExists((String) key)) {
                try (Jedis jedis = reader()) {
                    return SERIALIZER.decode(jedis.get(key.toString().getBytes(StandardCharsets.UTF_8)));
                }
            }
        } else if (key instanceof byte[]) {
            // byte[] keys return the stored bytes undecoded.
            try (Jedis jedis = reader()) {
                return jedis.get((byte[]) key);
            }
        }

        return null;
    }

    @Override
    public boolean remove(Object key) throws Exception {
        if (transaction == null)
            return super.remove(key);

        Response<Long> result = null;

        if (key instanceof String) {
            result = transaction.del((String) key);
        } else if (key instanceof byte[]) {
            result = transaction.del((byte[]) key);
        }

        // True as soon as DEL is queued, whether or not the key exists. False only for key types
        // other than String and byte[].
        return result != null;
    }

    @Override
    public void clear() throws Exception {
        // Inside a transaction FLUSHDB is only queued, so the database is emptied at commit.
        if (transaction == null)
            super.clear();
        else
            transaction.flushDB();
    }

    @Override
    public boolean keyExists(String cacheKey) {
        if (transaction == null)
            return super.keyExists(cacheKey);

        try {
            // This checks the transaction's own connection. If it has dropped, the method reports
            // false without asking the reader.
            if (!redisCache.isConnected())
                return false;

            try (Jedis jedis = reader()) {
                return jedis.exists(cacheKey);
            }
        } catch (Exception e) {
            // Any failure, including a failed borrow, quits and closes the current connection,
            // then takes a new one with a fresh, empty MULTI block.
            try {
                redisCache.quit();
            } catch (Exception e1) {
            }
            // 断开连接
            boolean needRefetch = true;
            try {
                this.close();
            } catch (Exception e1) {
                // If close fails, the connection is not replaced and false is returned.
                needRefetch = false;
            }
            if (needRefetch) {
                // 重新获取连接
                try {
                    redisCache = RedisCacheFactory.getJedis(cacheName);
                    transaction = redisCache.multi();

                    // Even after a successful reconnect the answer is false, because the existence
                    // check is not retried.
                    return false;
                } catch (Exception e1) {
                    IpuUtility.error("再次获取连接失败！");
                }
            }
        }
        return false;
    }

    @Override
    public boolean keyExists(byte[] cacheKey) {
        if (transaction == null)
            return super.keyExists(cacheKey);

        try {
            if (!redisCache.isConnected()) {
                return false;
            }

            try (Jedis jedis = reader()) {
                return jedis.exists(cacheKey);
            }
        } catch (Exception e) {
            try {
                redisCache.quit();
            } catch (Exception e1) {
            }
            // 断开连接
            boolean needRefetch = true;
            try {
                this.close();
            } catch (Exception e1) {
                needRefetch = false;
            }
            if (needRefetch) {
                // 重新获取连接
                try {
                    redisCache = RedisCacheFactory.getJedis(cacheName);
                    transaction = redisCache.multi();

                    return false;
                } catch (Exception e1) {
                    IpuUtility.error("再次获取连接失败！");
                }
            }
        }
        return false;
    }

    @Override
    public Long incr(String key) {
        if (transaction == null)
            return super.incr(key);

        // A queued INCR has no value until exec, so null is returned instead of the new count.
        transaction.incr(key);
        return null;
    }

    @Override
    public Long incrBy(String key, long step) {
        if (transaction == null)
            return super.incrBy(key, step);

        // As with incr, null is returned because the result arrives only at exec.
        transaction.incrBy(key, step);
        return null;
    }

    @Override
    public Long expire(String key, int timeoutSeconds) {
        if (transaction == null)
            return super.expire(key, timeoutSeconds);

        // EXPIRE is queued, and its 0/1 outcome is unknown here, so null is returned.
        transaction.expire(key, timeoutSeconds);
        return null;
    }

    @Override
    public Long expireAt(String key, long timestamp) {
        if (transaction == null)
            return super.expireAt(key, timestamp);

        // The timestamp is queued unchanged for EXPIREAT, and the result is null for the same
        // reason.
        transaction.expireAt(key, timestamp);
        return null;
    }

    @Override
    public boolean put(Object key, Object value, int timeoutSeconds) throws Exception {
        if (transaction == null)
            return super.put(key, value, timeoutSeconds);

        Response<String> result = null;
        try {
            if (key instanceof String) {
                // SETEX queues the value and its expiry together, encoded the same way as the
                // two-argument put.
                result = transaction.setex(key.toString().getBytes(StandardCharsets.UTF_8), timeoutSeconds, SERIALIZER.encode(value));
            } else if (key instanceof byte[]) {
                result = transaction.setex((byte[]) key, timeoutSeconds, (byte[]) value);
            } else {
                IpuUtility.error("key只支持String和byte[]，保存数据到缓存操作失败");
            }
        } catch (NullPointerException e) {
            if (key instanceof String && StringUtil.isEmpty((String) key)) {
                IpuUtility.error("由于key值为空，导致保存数据到缓存操作失败", e);
            }
            IpuUtility.error("由于value值为空，导致保存数据到缓存操作失败", e);
        }
        if (result != null) {
            return true;
        }

        return false;
    }

    @Override
    public boolean putMap(String key, Map<String, String> map) {
        if (transaction == null)
            return super.putMap(key, map);

        // True reports only that HMSET was queued.
        transaction.hmset(key, map);
        return true;
    }

    @Override
    public long getMapLens(String key) {
        if (transaction == null)
            return super.getMapLens(key);

        try (Jedis jedis = reader()) {
            // Counts only committed fields, so fields queued with putMap in this transaction are
            // not included.
            return jedis.hlen(key);
        }
    }

    @Override
    public Set<String> getMapKeys(String key) {
        if (transaction == null)
            return super.getMapKeys(key);

        // The TreeSet orders keys with DescendingComparator and keeps one entry for keys that the
        // comparator treats as equal.
        Set<String> result = new TreeSet<String>(new DescendingComparator());
        try (Jedis jedis = reader()) {
            result.addAll(jedis.hkeys(key));
        }
        return result;
    }

    @Override
    public List<String> getMapVals(String key) {
        if (transaction == null)
            return super.getMapVals(key);

        try (Jedis jedis = reader()) {
            return jedis.hvals(key);
        }
    }

    @Override
    public List<String> takeMapVals(String key, String... fields) {
        if (transaction == null)
            return super.takeMapVals(key, fields);

        // A missing hash gives an empty mutable list rather than the nulls HMGET would return.
        if (this.keyExists(key)) {
            try (Jedis jedis = reader()) {
                return jedis.hmget(key, fields);
            }
        }
        return new ArrayList<String>();
    }

    @Override
    public boolean delMapElement(String key, String... elements) {
        if (transaction == null)
            return super.delMapElement(key, elements);

        // HDEL is queued, and true does not mean any field was present.
        transaction.hdel(key, elements);
        return true;
    }

    @Override
    public boolean putMapElement(String key, String element, String value) {
        if (transaction == null)
            return super.putMapElement(key, element, value);

        // HSET is queued, and the write becomes visible to reads only after commit.
        transaction.hset(key, element, value);
        return true;
    }

    @Override
    public boolean mapElementExist(String key, String element) {
        if (transaction == null)
            return super.mapElementExist(key, element);

        try (Jedis jedis = reader()) {
            return jedis.hexists(key, element);
        }
    }

    @Override
    public void close() throws Exception {
        // The transaction is closed before the parent closes the connection it runs on.
        if (transaction != null) {
            transaction.close();
        }
        super.close();
    }

    @Override
    public Long publish(Object channel, Object message) throws Exception {
        if (transaction == null)
            return super.publish(channel, message);

        // Return codes: -2 for an empty channel, -3 for an empty message, -1 for an unsupported
        // channel type, and null once PUBLISH is queued, because the receiver count is known only
        // at exec.
        if (channel instanceof String) {
            if (StringUtil.isEmpty((String) channel)) {
                return -2L;
            }
            if (StringUtil.isEmpty((String) message)) {
                return -3L;
            }
            transaction.publish((String) channel, (String) message);
            return null;
        } else if (channel instanceof byte[]) {
            if (ArrayUtil.isEmpty((byte[]) channel)) {
                return -2L;
            }
            if (ArrayUtil.isEmpty((byte[]) message)) {
                return -3L;
            }
            transaction.publish((byte[]) channel, (byte[]) message);
            return null;
        }

        return -1L;
    }

    @Override
    public void subscribe(AbstractPubSubListener listener, String... channels) throws Exception {
        // Subscribing is never queued. It uses the parent behaviour even when a transaction is
        // open.
        super.subscribe(listener, channels);
    }

    @Override
    public String getElementValue(String key, String element) {
        if (transaction == null)
            return super.getElementValue(key, element);

        // HEXISTS and HGET run on two separately borrowed connections, so the field can change
        // between them.
        if (mapElementExist(key, element)) {
            try (Jedis jedis = reader()) {
                return jedis.hget(key, element);
            }
        }
        return null;
    }

    @Override
    public void commit() {
        // exec sends all queued commands. Without a transaction there is nothing to send, because
        // writes were delegated to the parent.
        if (transaction != null)
            transaction.exec();
    }

    @Override
    public void rollback() {
        // discard drops every command queued since multi.
        if (transaction != null)
            transaction.discard();
    }
}
