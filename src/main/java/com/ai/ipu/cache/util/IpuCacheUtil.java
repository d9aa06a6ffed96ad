/*
 * Builds the Jedis connection-pool settings for one named cache. It starts from the defaults and
 * overrides pool size, maximum idle and minimum idle with any non-blank configured values. Wait
 * time and idle eviction always come from the defaults. Connections are tested only while idle,
 * not on borrow or return.
 */
package com.ai.ipu.cache.util;

import com.ai.ipu.cache.config.IpuCacheConfig;
import com.ai.ipu.cache.util.IpuCacheConstant.Redis;
import com.ai.ipu.cache.util.IpuCacheConstant.RedisConstant;

import org.jsoup.helper.StringUtil;

import redis.clients.jedis.JedisPoolConfig;

public class IpuCacheUtil {

    /**
     * Each call returns a new config object, and nothing is cached per cache name.
     */
    public static JedisPoolConfig createPoolConfig(String cacheName) throws Exception {

        // Because borrowing does not block, an exhausted pool fails at once rather than after the
        // wait time set below.
        JedisPoolConfig config = new JedisPoolConfig();
        // 资源池耗尽时不阻塞等待
        config.setBlockWhenExhausted(false);

        // Example: with poolSize set to 50 and the idle keys unset, the result is maxTotal 50,
        // maxIdle 200 and minIdle 1.
        int poolSize = RedisConstant.DEFAULT_POOL_SIZE;
        int maxIdle = RedisConstant.DEFAULT_MAX_IDLE;
        int minIdle = RedisConstant.DEFAULT_MIN_IDLE;

        String strPoolSize = IpuCacheConfig.getCacheAttr(cacheName, Redis.POOL_SIZE);
        String strMaxIdle = IpuCacheConfig.getCacheAttr(cacheName, Redis.MAX_IDLE);
        String strMinIdle = IpuCacheConfig.getCacheAttr(cacheName, Redis.MIN_IDLE);

        // A non-numeric value makes parseInt throw NumberFormatException, which leaves this
        // method.
        if (!StringUtil.isBlank(strPoolSize)) {
            poolSize = Integer.parseInt(strPoolSize);
        }
        if (!StringUtil.isBlank(strMaxIdle)) {
            maxIdle = Integer.parseInt(strMaxIdle);
        }
        if (!StringUtil.isBlank(strMinIdle)) {
            minIdle = Integer.parseInt(strMinIdle);
        }

        // 资源池中的最大个数
        config.setMaxTotal(poolSize);
        // 说明是资源池里最多有多少个状态为idle（空闲的）的jedis实例
        config.setMaxIdle(maxIdle);
        // 最小jedis实例个数
        config.setMinIdle(minIdle);
        // 获取jedis实例最大等待时间，超时抛异常
        config.setMaxWaitMillis(RedisConstant.DEFAULT_MAX_WAIT_MILLIS);
        // 后台清理空闲连接的定时任务时间间隔
        config.setTimeBetweenEvictionRunsMillis(RedisConstant.DEFAULT_TIME_BETWEEN_EVICTION);
        // 后台清理空闲连接的定时任务每次测试多少个空闲连接
        config.setNumTestsPerEvictionRun(RedisConstant.DEFAULT_NUM_TESTS_PER_EVICTION);
        // 空闲连接存活多久，设置断开闲置连接
        config.setMinEvictableIdleTimeMillis(RedisConstant.DEFAULT_MIN_EVICTABLE_IDLE);
        // 获得jedis实例的时候是否先进行测试一下连通性，如果为true，则得到的jedis实例一定是可用的
        config.setTestOnBorrow(false);
        // 返回jedis实例的时候，是否检测连通性，如果为true，则得到的jedis实例一定是可用的
        config.setTestOnReturn(false);
        // 是否监测选中但没有被使用，并且有一段时间的未使用连接依旧可用，保持活动状态
        config.setTestWhileIdle(true);

        // The caller builds the pool from this config.
        return config;
    }

}
