package com.ai.ipu.cache.redis.listener;

import redis.clients.jedis.JedisPubSub;

/**
 * 订阅监听驱动类，根据业务情况进行继承并实现相应的业务方法
 */
public abstract class AbstractPubSubListener extends JedisPubSub {
}
