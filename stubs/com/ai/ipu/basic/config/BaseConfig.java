/*
 * 替身(stand-in)：代替IPU基础库的配置基类，只含IpuCacheConfig调用的成员。
 */
package com.ai.ipu.basic.config;

import java.util.HashMap;
import java.util.Map;

public class BaseConfig {
	private Map<String, Object> confs = new HashMap<String, Object>();

	// 名字 -> 固定名
	private Map<String, String> fixedNames = new HashMap<String, String>();

	// 固定名 -> 租户
	private Map<String, String> tenantIds = new HashMap<String, String>();

	// 配置文件 -> 数据来源
	private Map<String, String> dataSources = new HashMap<String, String>();

	public Map<String, Object> getConfs() {
		return confs;
	}

	public Object getConfs(String name) {
		return confs.get(name);
	}

	public void setConfs(String name, Object conf) {
		confs.put(name, conf);
	}

	/**
	 * 固定名由名字和版本组成
	 */
	public void setFixedName(String name, String version) {
		fixedNames.put(name, name + "_" + version);
	}

	/**
	 * 未登记的名字原样返回
	 */
	public String getFixedName(String name) {
		return fixedNames.getOrDefault(name, name);
	}

	public void setTenantId(String fixedName, String tenantId) {
		tenantIds.put(fixedName, tenantId);
	}

	public String getTenantId(String fixedName) {
		return tenantIds.get(fixedName);
	}

	public void setDataSource(String file, String source) {
		dataSources.put(file, source);
	}
}
