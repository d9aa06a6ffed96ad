/*
 * Parses cache definitions, first from ipu-cache.xml on the classpath and optionally again from
 * another source, into one map per cache holding its name, type, config attributes and server
 * list. Each map is registered in the BaseConfig state under a fixed name derived from the cache
 * name and its version attribute. Every static accessor therefore resolves the caller's name with
 * getFixedName first and then reads from that map. The instance is a lazily created singleton, and
 * the file is parsed when it is built.
 */
package com.ai.ipu.cache.config;

import com.ai.ipu.basic.config.BaseConfig;
import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.common.xml.Dom4jHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ipu配置文件读取
 */
@NonJavaDoc
public class IpuCacheConfig extends BaseConfig {
	private static final transient ILogger log = IpuLoggerFactory.createLogger(IpuCacheConfig.class);

	private static final String CACHE_CONFIG_FILE = "ipu-cache.xml";

	// 根节点
	private static final String ROOT_PATH = "caches";

	// 节点相关
	private static final String CONFIG_PATH = "cache";

	private static final String CONFIG_PATH_ATTR = "cache_attr";

	private static final String SERVERS_PATH = "servers";

	// 下级元素相关
	private static final String CONFIG_ATTR = "config_attr";

	private static final String SERVER_ATTR = "server_attr";

	// ------------根节点
	// cache
	// | |---cache_attr(name,type)
	// | |---config_attr
	// | |---servers
	// | |---server_attr(ip,port)
	// ------------根节点

	// cache节点属性
	public static final String CACHE_NAME = "cache_name";

	private static final String CACHE_TYPE = "cache_type";

	private static final String CACHE_SERVER = "cache_server";

	// 配置
	private static final String CACHE_ATTR = "cache_attr";

	private static final String ATTR_NAME = "name";

	private static final String ATTR_VALUE = "value";

	private static final String ATTR_TYPE = "type";

	private static IpuCacheConfig config;

	/**
	 * If parsing throws, config stays null and the next getInstance call tries to load the file
	 * again.
	 */
	private IpuCacheConfig() throws Exception {
		Dom4jHelper dh = new Dom4jHelper(this.getClass().getClassLoader().getResourceAsStream(CACHE_CONFIG_FILE));

		// parseIpuConfig runs inside the log argument, so the file is parsed and registered
		// whatever the log level.
		log.debug("parseIpuConfig result:" + parseIpuConfig(dh.getAll()));

		super.setDataSource(CACHE_CONFIG_FILE, "localFile");
	}

	public static synchronized IpuCacheConfig getInstance() throws Exception {
		if (config == null) {

			config = new IpuCacheConfig();
		}

		return config;
	}

	/**
	 * 根据名字获取缓存实体
	 *
	 * @param cacheName
	 *            缓存名
	 * @return 缓存实体
	 * @throws Exception
	 */
	public static Map<String, Object> getCacheEntity(String cacheName) throws Exception {
		// Returns null when the name has no registered entity; CacheFactory.isIpuCache relies on
		// this.
		return (Map<String, Object>) getInstance().getConfs().get(getInstance().getFixedName(cacheName));
	}

	/**
	 * 根据名字获取缓存服务器
	 *
	 * @param cacheName
	 *            缓存名
	 * @return 缓存服务器
	 * @throws Exception
	 */
	public static List<Map<String, String>> getCacheServers(String cacheName) throws Exception {
		// Each element is the server_attr map of one server; the redis factory reads its ip and
		// port keys.
		return (List<Map<String, String>>) ((Map) getInstance().getConfs(getInstance().getFixedName(cacheName)))
				.get(CACHE_SERVER);
	}

	/**
	 * 获取配置参数
	 *
	 * @param cacheName
	 *            缓存名
	 * @param name
	 *            参数名
	 * @return 参数值
	 * @throws Exception
	 */
	public static String getCacheAttr(String cacheName, String name) throws Exception {
		return ((Map<String, String>) ((Map) getInstance().getConfs(getInstance().getFixedName(cacheName)))
				.get(CACHE_ATTR)).get(name);
	}

	/**
	 * 按默认值获取属性
	 *
	 * @param cacheName
	 *            缓存名
	 * @param name
	 *            参数名
	 * @param defaultValue
	 *            默认值
	 * @return 参数默认值
	 * @throws Exception
	 */
	public static String getCacheDefaultAttr(String cacheName, String name, String defaultValue) throws Exception {
		// Only an absent, null attribute takes the default; an empty string is returned as is.
		String value = getCacheAttr(cacheName, name);
		if (value == null) {
			return defaultValue;
		}
		return value;
	}

	/**
	 * 获取缓存类型（mem、redis、jvm）
	 *
	 * @param cacheName
	 *            缓存名
	 * @return 缓存类型
	 * @throws Exception
	 */
	public static String getCacheType(String cacheName) throws Exception {
		Object cache = getInstance().getConfs().get(getInstance().getFixedName(cacheName));
		if (cache == null) {
			return null;
		}
		return (String) ((Map) cache).get(CACHE_TYPE);
	}

	/**
	 * 解析配置入口，将解析结果放入map并返回，key为缓存的固定名
	 */
	public static Map<String, Object> parseIpuConfig(HashMap<String, ?> data, String source) throws Exception {
		if (data == null || data.isEmpty()) {
			IpuUtility.error("报文为空，请检查配置中心" + source + "是否有配置数据！");
		}
		// getInstance here also loads ipu-cache.xml if that has not happened yet, so the file's
		// entries are registered before these.
		Map<String, Object> map = getInstance().parseIpuConfig(data);
		log.debug("parseIpuConfig result:" + map);
		getInstance().setDataSource(CACHE_CONFIG_FILE, source);
		return map;
	}

	/**
	 * 解析配置数据，返回缓存配置实体
	 */
	public Map<String, Object> parseIpuConfig(Map<String, ?> data) throws Exception {
		if (data == null || data.isEmpty()) {
			// 记日志，抛错
			IpuUtility.error("报文为空，请检查配置文件" + CACHE_CONFIG_FILE);
		}

		Map<String, Object> ipuCache = new HashMap<String, Object>();

		// Expected shape: caches is a list of cache configs. Each has a cache_attr map holding
		// name and type, and a cache list whose elements carry either one config_attr name/value
		// pair or a servers list of server_attr maps.
		List<Map<String, Object>> configs = (List<Map<String, Object>>) data.get(ROOT_PATH);
		for (Map<String, Object> config : configs) {

			// 缓存中心实体类，缓存名->缓存实体
			Map<String, Object> cacheMap = new HashMap<>();

			// 每个缓存有多个元素，值分别为cache_name、cache_type、cache_attr、cache_server
			List<Map<String, String>> cacheServer = new ArrayList<>();
			Map<String, String> configAttr = new HashMap<>();

			Map<String, String> cacheAttrMap = (Map<String, String>) config.get(CACHE_ATTR);
			List<Map<String, Object>> cacheList = (List<Map<String, Object>>) config.get(CONFIG_PATH);

			for (Map<String, Object> map : cacheList) {
				if (map.get(CONFIG_ATTR) != null) {
					Map<String, String> configValue = (Map<String, String>) map.get(CONFIG_ATTR);
					// A repeated attribute name overwrites the earlier value; for example name
					// clientType, value JedisCluster becomes the configAttr entry clientType ->
					// JedisCluster.
					configAttr.put(configValue.get(ATTR_NAME), configValue.get(ATTR_VALUE));
				} else if (map.get(SERVERS_PATH) != null) {

					List<Map<String, Object>> serverList = (List<Map<String, Object>>) map.get(SERVERS_PATH);
					for (Map<String, Object> server : serverList) {
						cacheServer.add((Map<String, String>) server.get(SERVER_ATTR));
					}
				}
			}

			// 将获取到的元素放入到缓存实体中
			cacheMap.put(CACHE_NAME, cacheAttrMap.get(ATTR_NAME));
			cacheMap.put(CACHE_TYPE, cacheAttrMap.get(ATTR_TYPE));
			cacheMap.put(CACHE_ATTR, configAttr);
			cacheMap.put(CACHE_SERVER, cacheServer);

			// The fixed name comes from the cache name and the version attribute, "0.0" when
			// absent. Tenant, entity and the returned map are all keyed by it, and a later cache
			// with the same fixed name replaces the earlier one in the returned map.
			super.setFixedName(cacheAttrMap.get(ATTR_NAME), configAttr.getOrDefault("version", "0.0"));
			super.setTenantId(super.getFixedName(cacheAttrMap.get(ATTR_NAME)), configAttr.get("tenantId"));
			super.setConfs(super.getFixedName(cacheAttrMap.get(ATTR_NAME)) , cacheMap);

			ipuCache.put(super.getFixedName(cacheAttrMap.get(ATTR_NAME)), cacheMap);
		}
		return ipuCache;
	}

	public static String getTenantID(String cacheName) throws Exception {
		return getInstance().getTenantId(getInstance().getFixedName(cacheName));
	}

	public static String getFixedCacheName(String cacheName) throws Exception {
		return getInstance().getFixedName(cacheName);
	}
	public static Boolean needTranscation(String cacheName) {
		Boolean result=false;
		try {
			// Boolean.valueOf gives true only for "true" in any case, so "yes" or "1" read as
			// false; a configuration error is logged and also yields false.
			result= Boolean.valueOf(getCacheDefaultAttr(getInstance().getFixedName(cacheName), "needTranscation", "false"));
		} catch (Exception e) {
			log.error("Exception is {}",e);
		}
		return result;
	}
	/**
	 * 是否需要redisson
	 * @param cacheName
	 * @return
	 */
	public static Boolean needResson(String cacheName) {
		Boolean result=false;
		try {
			// Same rule as needTranscation, applied to the needRedisson attribute.
			result= Boolean.valueOf(getCacheDefaultAttr(getInstance().getFixedName(cacheName), "needRedisson", "false"));
		} catch (Exception e) {
			log.error("Exception is {}",e);
		}
		return result;
	}
}
