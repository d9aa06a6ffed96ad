/*
 * Holds the keys read from a named cache's configuration, the accepted client type names, and the
 * numeric defaults applied when a configured value is missing. Each nested class has a private
 * constructor, and so does the outer one, so they serve only as constant namespaces.
 */
package com.ai.ipu.cache.util;

public class IpuCacheConstant {

    private IpuCacheConstant() {

    }

    public static class Redis {
        /**
         * JedisTransaction reads this key by its literal name and treats any value other than the
         * Jedis client name as sentinel.
         */
        public static final String CLIENT_TYPE = "clientType";
        public static final String AUTH = "auth";

        public static final String POOL_SIZE = "poolSize";
        public static final String MAX_IDLE = "maxIdle";
        public static final String MIN_IDLE = "minIdle";

        public static final String SO_TIMEOUT = "soTimeout";
        public static final String CONN_TIMEOUT = "connTimeout";
        public static final String MAX_ATTEMPS = "maxAttempts";

        // ----singleConf
        public static final String IP = "ip";
        public static final String PORT = "port";

        // ----sentinel_conf
        public static final String MASTER_NAME = "masterName";

        // --other
        public static final String NEED_TRANSCATION = "needTranscation";

        // --redisson
        public static final String NEED_REDISSON = "needRedisson";

        private Redis() {

        }
    }

    public static class ClientType {
        public static final String JEDIS_CLIENT = "Jedis";
        public static final String JEDIS_CLUSTER_CLIENT = "JedisCluster";
        public static final String JEDIS_SENTINEL_CLIENT = "JedisSentinel";
        public static final String REDISSON_CLIENT = "Redisson";

        private ClientType() {

        }
    }

    public static class RedisConstant {

        /**
         * IpuCacheUtil uses these as maxTotal, maxIdle and minIdle when the matching configuration
         * keys are blank or absent.
         */
        public static final int DEFAULT_POOL_SIZE = 200;
        public static final int DEFAULT_MAX_IDLE = 200;
        public static final int DEFAULT_MIN_IDLE = 1;

        public static final int DEFAULT_SO_TIMEOUT = 5000;
        public static final int DEFAULT_CONN_TIMEOUT = 5000;
        public static final int DEFAULT_MAX_ATTEMPTS = 3;

        /**
         * This value and the eviction values below are milliseconds or counts that IpuCacheUtil
         * applies regardless of configuration: a 3000 ms wait, and an eviction run every 30000 ms
         * that tests 10 idle connections and evicts those idle for 60000 ms.
         */
        public static final int DEFAULT_MAX_WAIT_MILLIS = 3000;

        public static final int DEFAULT_TIME_BETWEEN_EVICTION = 30000;
        public static final int DEFAULT_NUM_TESTS_PER_EVICTION = 10;
        public static final int DEFAULT_MIN_EVICTABLE_IDLE = 60000;

        // ----------sentinel
        public static final String DEFAULT_NASTER_NAME = "mymaster";
        
        private RedisConstant() {

        }
    }

}
