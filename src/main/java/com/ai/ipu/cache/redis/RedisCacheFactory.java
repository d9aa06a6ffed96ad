/*
 * Creates and keeps redis clients per fixed cache name: a single-node JedisPool, a sentinel pool
 * or a JedisCluster, chosen from the clientType attribute. Pools and clusters sit in process-wide
 * maps and are built on first request. The Jedis connections handed out by getJedis are also
 * remembered per thread and per fixed name, so repeated calls on one thread get the same
 * connection until it is disconnected or released. closeJedis and closeAll give connections back
 * and forget them, and resetRedis additionally closes and drops every pool and cluster.
 */
package com.ai.ipu.cache.redis;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.util.IpuCacheConstant.RedisConstant;
import com.ai.ipu.cache.util.IpuCacheUtil;
import com.google.common.base.Objects;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.jedis.util.Pool;

/**
 * jedis获取工厂
 */
public class RedisCacheFactory {

	private static final ILogger LOGGER = IpuLoggerFactory.createLogger(RedisCacheFactory.class);

	// 连接池
	private static BiMap<String, JedisPool> pool = HashBiMap.create();

	//jediscluster
	private static BiMap<String, JedisCluster> cluster = HashBiMap.create();
		
	//sentinel
	private static BiMap<String, JedisSentinelPool> sentinelPool = HashBiMap.create();

	/**
	 * Held for the whole of getJedis, so threads calling it build a missing pool for a name one at
	 * a time instead of each creating its own.
	 */
	private static ReentrantLock reLock = new ReentrantLock();

	/**
	 * Per-thread map from fixed cache name to the connection this thread last took from that
	 * cache's pool.
	 */
	private static final ThreadLocal<Map<String, Jedis>> jedisLocal = new ThreadLocal<Map<String, Jedis>>() {
		@Override
		protected Map<String, Jedis> initialValue() {
			return new HashMap<>();
		};
	};

	private RedisCacheFactory() {
	}

	/**
	 * synchronized makes the check-and-create of a cluster happen once per fixed name across
	 * threads.
	 */
	public static synchronized JedisCluster getJedisCluster(String cacheName) throws Exception {
		if (cluster.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
			cluster.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisCluster(cacheName));
		}
		return cluster.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}
	
	public static JedisCluster createJedisCluster(String cacheName) throws Exception {
		List<Map<String, String>> clusterList = IpuCacheConfig.getCacheServers(cacheName);
		if(null == clusterList || clusterList.isEmpty()) {
			throw new IllegalArgumentException("请确认server是否配置正确");
		}
		Set<HostAndPort> nodes = new HashSet<>();
		for (int i = 0; i < clusterList.size(); i++) {
			Map<String, String> server = clusterList.get(i);
			// Each server needs ip and a numeric port; a non-numeric port makes Integer.parseInt
			// throw NumberFormatException, and no cluster is built.
			nodes.add(new HostAndPort(server.get("ip"),
					Integer.parseInt(server.get("port"))));
		}
		JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
		int soTimeout = RedisConstant.DEFAULT_SO_TIMEOUT;
		int connTimeout = RedisConstant.DEFAULT_CONN_TIMEOUT;
		int maxAttempts = RedisConstant.DEFAULT_MAX_ATTEMPTS;
		String strSoTimeout = IpuCacheConfig.getCacheAttr(cacheName, "soTimeout");
		String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
		String strMaxAttempts = IpuCacheConfig.getCacheAttr(cacheName, "maxAttempts");
		// A non-blank attribute overrides its default, e.g. soTimeout "5000" gives 5000 ms; blank
		// or absent keeps the RedisConstant value.
		if(!StringUtil.isBlank(strSoTimeout)) {
			soTimeout = Integer.parseInt(strSoTimeout);
		}
		if(!StringUtil.isBlank(strConnTimeout)) {
			connTimeout = Integer.parseInt(strConnTimeout);
		}
		if(!StringUtil.isBlank(strMaxAttempts)) {
			maxAttempts = Integer.parseInt(strMaxAttempts);
		}
		String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
		JedisCluster jedisCluster;
		// Blank or absent auth selects the constructor without a password.
		if(StringUtil.isBlank(auth)) {
			jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, config);
		}else {
			jedisCluster = new JedisCluster(nodes, connTimeout, soTimeout, maxAttempts, auth, config);
		}
		return jedisCluster;
	}
	
	/**
	 * 获取jedis
	 * 
	 * @param cacheName
	 *            缓存名
	 * @return Jedis实例
	 * @throws Exception
	 */
	public static Jedis getJedis(String cacheName) throws Exception {
		// The assertion is checked only when assertions are enabled; the lock itself would allow a
		// nested lock by the same thread.
		assert !reLock.isHeldByCurrentThread();

		reLock.lock();
		try {
			//查看连接池类型
			String jedisType = IpuCacheConfig.getCacheDefaultAttr(cacheName, "clientType", "Jedis");
			Pool<Jedis> jedisPool;
			//判断连接池类型获取对应连接池实例
			if(Objects.equal(jedisType, "Jedis")) {
				jedisPool = getJedisPool(cacheName);
			}else {
				jedisPool = getJedisSentinelPool(cacheName);
			}
			
			Jedis jedis = jedisLocal.get().get(IpuCacheConfig.getFixedCacheName(cacheName));
			// A connection that is missing or no longer connected is replaced by a fresh one from
			// the pool, and the thread's entry is updated. The pool lookup above runs even when
			// the cached connection is reused.
			if (jedis == null || !jedis.isConnected()) {
				jedis = jedisPool.getResource();
				jedisLocal.get().put(IpuCacheConfig.getFixedCacheName(cacheName), jedis);
			} else {
				jedis = jedisLocal.get().get(IpuCacheConfig.getFixedCacheName(cacheName));
			}

			return jedis;
		} finally {
			reLock.unlock();
		}
	}

	/**
	 * 获取jedis连接池
	 * 
	 * @param cacheName
	 *            缓存名
	 * @return jedis连接池
	 * @throws Exception
	 */
	public static JedisPool getJedisPool(String cacheName) throws Exception {
		if (pool.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
			pool.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisPool(cacheName));
		}
		return pool.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}

	/**
	 * 创建一个jedis连接池
	 *
	 * @param cacheName
	 *            缓存名
	 * @return jedis连接池
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	private static JedisPool createJedisPool(String cacheName) throws Exception {
		List<Map<String, String>> serverList = IpuCacheConfig.getCacheServers(cacheName);
		if(null == serverList || serverList.isEmpty()) {
			throw new IllegalArgumentException("请确认server是否配置正确");
		}
		// Only the first configured server is used; further entries are ignored by the single-node
		// pool.
		Map<String, String> server = serverList.get(0);
		JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
		int connTimeout = RedisConstant.DEFAULT_CONN_TIMEOUT;
		String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
		if(!StringUtil.isBlank(strConnTimeout)) {
			connTimeout = Integer.parseInt(strConnTimeout);
		}

		JedisPool jedisPool;
		String host = server.get("ip");
		int port = Integer.parseInt(server.get("port"));
		String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
		// 判断是否配置密码
		if (StringUtil.isBlank(auth)) {
			jedisPool = new JedisPool(config, host, port, connTimeout);
		} else {
			jedisPool = new JedisPool(config, host, port, connTimeout, auth);
		}
		// The pool is stored here already; getJedisPool then puts the same key and value again,
		// which leaves the BiMap unchanged.
		pool.put(IpuCacheConfig.getFixedCacheName(cacheName), jedisPool);
		return pool.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}
	
	/**
	 * 获取jedis哨兵连接池
	 * 
	 * @param cacheName
	 *            缓存名
	 * @return jedis哨兵连接池
	 * @throws Exception
	 */
	public static JedisSentinelPool getJedisSentinelPool(String cacheName) throws Exception {
		if (sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName)) == null) {
			sentinelPool.put(IpuCacheConfig.getFixedCacheName(cacheName), createJedisSentinelPool(cacheName));
		}
		return sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}
	
	/**
	 * 创建一个jedis哨兵连接池
	 *
	 * @param cacheName
	 *            缓存名
	 * @return jedis哨兵连接池
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	private static JedisSentinelPool createJedisSentinelPool(String cacheName) throws Exception {
		List<Map<String, String>> serverList = IpuCacheConfig.getCacheServers(cacheName);
		if(null == serverList || serverList.isEmpty()) {
			throw new IllegalArgumentException("请确认server是否配置正确");
		}
		
		Set<String> sentinelSet = new HashSet<>();
		for (int i = 0; i < serverList.size(); i++) {
			Map<String, String> server = serverList.get(i);
			// Sentinels are given as "ip:port" strings, and the HashSet drops a server listed
			// twice.
			sentinelSet.add(server.get("ip") + ":" + server.get("port"));
		}
		
		JedisPoolConfig config = IpuCacheUtil.createPoolConfig(cacheName);
		int connTimeout = RedisConstant.DEFAULT_CONN_TIMEOUT;
		String strConnTimeout = IpuCacheConfig.getCacheAttr(cacheName, "connTimeout");
		if(!StringUtil.isBlank(strConnTimeout)) {
			connTimeout = Integer.parseInt(strConnTimeout);
		}

		JedisSentinelPool jedisSentinelPool;
		String auth = IpuCacheConfig.getCacheAttr(cacheName, "auth");
		// Without a masterName attribute the sentinel pool looks for the master named mymaster.
		String mastername = IpuCacheConfig.getCacheDefaultAttr(cacheName, "masterName","mymaster");
		
		// 判断是否配置密码
		if (StringUtil.isBlank(auth)) {
			jedisSentinelPool = new JedisSentinelPool(mastername, sentinelSet,config,connTimeout);
		} else {
			jedisSentinelPool = new JedisSentinelPool(mastername, sentinelSet, config,connTimeout,auth);
		}
		sentinelPool.put(IpuCacheConfig.getFixedCacheName(cacheName), jedisSentinelPool);
		return sentinelPool.get(IpuCacheConfig.getFixedCacheName(cacheName));
	}

	/**
	 * 关闭所有没有关闭的连接
	 */

	public static void closeAll() {
		
		// Only the calling thread's connections are closed, and closing a pooled Jedis returns it
		// to its pool. The map is then cleared so the next getJedis fetches a new connection.
		Iterator<Jedis> it = jedisLocal.get().values().iterator();
		while (it.hasNext()) {
			it.next().close();
		}
		jedisLocal.get().clear();
	}

	public static void closeJedis(Jedis jedis) {
		String cacheName = "";
		try {

			// Walks keys and values side by side to find the cache name paired with this
			// connection, resetting cacheName after each mismatch.
			Iterator<Jedis> it = jedisLocal.get().values().iterator();
			Iterator<String> itCacheName = jedisLocal.get().keySet().iterator();
			while (it.hasNext()) {
				cacheName = itCacheName.next();
				if (Objects.equal(jedis, it.next())) {
					break;
				}
				cacheName = "";
			}
			// 连接还回连接池后不再留给本线程复用
			jedisLocal.get().remove(cacheName);

			if (jedis != null) {
				jedis.close();
			}
		} catch (Exception e) {

			// Any failure while releasing falls back to quitting and disconnecting the connection
			// directly.
			closeBrokenResource(cacheName, jedis);
		}
	}

	/**
	 * cacheName is not used; the connection is simply destroyed.
	 */
	public static void closeBrokenResource(String cacheName, Jedis jedis) {
		destroyJedis(jedis);
	}

	public static void destroyJedis(Jedis jedis) {
		if (jedis != null) {
			// quit and disconnect each have their own try, so disconnect still runs when quit
			// fails, and errors are only logged.
			try {
				jedis.quit();
			} catch (Exception e) {
				LOGGER.error(">>> RedisCacheFactory-jedis.quit() : " + e);
			}
			try {
				jedis.disconnect();
			} catch (Exception e) {
				LOGGER.error(">>> RedisCacheFactory-jedis.disconnect() : " + e);
			}
		}
	}

	public static void resetRedis() {
		// Starts with the current thread's connections, then closes and clears the single-node
		// pools and sentinel pools before the clusters.
		closeAll();
		
		if(!pool.isEmpty()) {
			Iterator<Map.Entry<String, JedisPool>> it = pool.entrySet().iterator();
			while (it.hasNext()) {
				it.next().getValue().close();
			}
			pool.clear();
		}
		
		if(!sentinelPool.isEmpty()) {
			Iterator<Map.Entry<String, JedisSentinelPool>> it = sentinelPool.entrySet().iterator();
			while (it.hasNext()) {
				it.next().getValue().close();
			}
			sentinelPool.clear();
		}
		
		// A failure while closing clusters is logged rather than thrown, so resetRedis still
		// returns normally.
		try {
			if(!cluster.isEmpty()) {
				Iterator<Map.Entry<String, JedisCluster>> it = cluster.entrySet().iterator();
				while (it.hasNext()) {
					it.next().getValue().close();
				}
				cluster.clear();
			}
		} catch (Exception e) {
			LOGGER.error(">>> RedisCacheFactory-cluster.close() : " + e);
		}
	}
}
