/*
 * Creates a service object by class name. A class configured under the service's key in
 * FwLocalConfig wins, and otherwise a built-in default is used. Each call returns a new instance
 * made through the no-argument constructor.
 */
package com.dratanix.ecp.paas.impl.locate;

import com.dratanix.ecp.commons.helper.Errors;

import java.util.HashMap;
import java.util.Map;

/**
 * 服务实现加载器: 按fw.config.xml中与服务同名的属性指定的类创建实例, 未配置时使用默认实现
 */
public final class ServiceImplLoader {

	private static final Map<String, String> DEFAULTS = new HashMap<String, String>();

	static {
		DEFAULTS.put("db_connect_service", "com.dratanix.ecp.paas.impl.das.dbas.DbConnectServiceImpl");
		DEFAULTS.put("db_access_service", "com.dratanix.ecp.paas.impl.das.dbas.DbAccessServiceImpl");
		DEFAULTS.put("distributed_cache_service",
				"com.dratanix.ecp.paas.impl.cache.distributed.memcached.SpyDirectMemcachedServiceImpl");
		DEFAULTS.put("mq_producer_service", "com.dratanix.ecp.paas.impl.mq.rabbitMQ.MqProducerServiceImpl");
		DEFAULTS.put("mq_consumer_service", "com.dratanix.ecp.paas.impl.mq.rabbitMQ.MqConsumerServiceImpl");
	}

	/**
	 * 创建服务实现的新实例
	 * 
	 * @param name 服务名称
	 */
	public static Object getInstance(String name) {
		String className = FwLocalConfig.getInstance().getProperties(name);
		if (className == null || className.trim().isEmpty()) {
			className = DEFAULTS.get(name);
		}
		try {
			// A key with neither a configured nor a default class leaves className null. That
			// fails here as well and ends in E719, like any load or construction error.
			return Class.forName(className.trim()).newInstance();
		} catch (Exception ex) {
			throw Errors.clone(Errors.E719, ex);
		}
	}

	private ServiceImplLoader() {
	}
}
