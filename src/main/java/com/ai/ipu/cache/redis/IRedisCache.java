package com.ai.ipu.cache.redis;

import com.ai.ipu.cache.ICache;
import com.ai.ipu.cache.redis.listener.AbstractPubSubListener;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Redis相关操作
 */
public interface IRedisCache extends ICache {

	/**
	 * 计数自增,如果key不存在则设计key并且自增1，否则自增1
	 * 
	 * @param key
	 * @return
	 */
	Long incr(String key);

	/**
	 * 计数自增,如果key不存在则设计key并且自增step，否则自增step
	 * 
	 * @param key
	 * @param step
	 * @return
	 */
	Long incrBy(String key, long step);

	/**
	 * 以秒为单位,给已存在的key设置超时时间
	 * 
	 * @param key
	 * @param timeout 
	 * @return  设置结果
	 */
	Long expire(String key,int timeout);
	
	/**
	 * 以时间戳为单位设置key的生命周期
	 * 
	 * @param key
	 * @param timestamp 时间戳
	 * @return 设置结果
	 */
	Long expireAt(String key,long timestamp);
	
	/**
	 * 往缓存中放入值并指定缓存过期时间
	 * 
	 * @param key
	 *            缓存key
	 * @param value
	 *            缓存值
	 * @param secondTimeout
	 *            超时时间(秒)
	 * @return
	 * @throws Exception
	 */
	@Override
	boolean put(Object key, Object value, int secondTimeout) throws Exception;

	/**
	 * 保存map元素
	 * 
	 * @param key
	 * @param map
	 * @return
	 */
	boolean putMap(String key, Map<String, String> map);

	/**
	 * 保存map的一个元素
	 * 
	 * @param key
	 * @param field
	 * @return
	 */
	boolean putMapElement(String key, String field, String value);

	/**
	 * 获取map的元素个数
	 * 
	 * @param key
	 * @return
	 */
	long getMapLens(String key);

	/**
	 * 获取map的所有key
	 * 
	 * @param key
	 * @return
	 */
	Set<String> getMapKeys(String key);

	/**
	 * 获取map的所有值
	 * 
	 * @param key
	 * @return
	 */
	List<String> getMapVals(String key);

	/**
	 * 获取map的指定元素
	 * 
	 * @param key
	 * @param field
	 * @return
	 */
	List<String> takeMapVals(String key, String... field);

	/**
	 * 删除map里的指定元素
	 * 
	 * @param key
	 * @param field
	 * @return
	 */
	boolean delMapElement(String key, String... field);

	/**
	 * 判定元素是否存在
	 * 
	 * @param key
	 * @param field
	 * @return
	 */
	boolean mapElementExist(String key, String field);
	
	/**
	 * 发布消息到对应的频道
	 * 
	 * @param channel
	 *            消息发布到的频道
	 * @param message
	 *            要发布的消息 
	 * @return
	 * @throws Exception
	 */
	Long publish(Object channel, Object message) throws Exception;
	
	/**
	 * 订阅相应的频道，
	 * 注意：如果listener被阻塞，后续发布到channels的消息会丢弃，listener恢复后不会再接收
	 * 
	 * @param listener
	 *            监听驱动类，根据业务情况进行继承并实现相应的业务方法
	 * @param channels
	 *            监听的频道
	 * @throws Exception
	 */
	void subscribe(final AbstractPubSubListener listener, final String... channels) throws Exception;
	
	
	/**
	 * 获取key对应map内指定元素的值
	 * @param key
	 * @param field
	 * @return 缓存内没有返回null
	 */
	String getElementValue(String key,String field); 
	
	/**
	 * jedis提交redis命令
	 */
	void commit();
	
	/**
	 * jedis事务回滚
	 */
	void rollback();
	
}
