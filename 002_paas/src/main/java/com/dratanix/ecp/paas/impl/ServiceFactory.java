/*
 * Gives application code one entry point that holds a resource id and passes it to the data
 * access, cache and MQ managers to get the matching service. Each getter reads the stored id at
 * call time, so calling setResourceId later changes which resource every later getter targets.
 * Nothing is cached in this class; whether a service is reused is up to the managers it calls.
 */
package com.dratanix.ecp.paas.impl;

import com.dratanix.ecp.paas.core.cache.DistributedCacheService;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessHelper;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessService;
import com.dratanix.ecp.paas.core.das.dbas.DbConnectService;
import com.dratanix.ecp.paas.core.mq.MqConsumerService;
import com.dratanix.ecp.paas.core.mq.MqProducerService;
import com.dratanix.ecp.paas.impl.cache.CacheServiceFactory;
import com.dratanix.ecp.paas.impl.das.DataAccessServiceManager;
import com.dratanix.ecp.paas.impl.das.dbas.DbAccessHelperImpl;
import com.dratanix.ecp.paas.impl.mq.MqServiceFactory;

/****
 * paas服务工厂：应用程序获取平台各种服务的入口 <br>
 * 直接调用ServiceFactory.getServiceFactory(resourceId) 实例化
 * 
 */
public class ServiceFactory {
	
	/***
	 * 根据平台资源ID获取对应的服务工厂对象 资源ID是在配置服务中心配置的平台资源ID，用以指定各种服务的目标
	 ***/
	public static ServiceFactory getServiceFactory(String resourceId) {
		// The static factory uses the no-argument constructor plus the setter, which ends in the
		// same state as the one-argument constructor.
		ServiceFactory fac = new ServiceFactory();
		fac.setResourceId(resourceId);
		return fac;
	}

	/**
	 * Stays null until set; with a null id every getter passes null on to the managers.
	 */
	private String rscId = null;

	/**
	 * resourceId是在配置服务中心配置的平台资源ID，用以指定各种服务的目标
	 */
	public ServiceFactory() {
	}

	public ServiceFactory(String resourceId) {
		this.rscId = resourceId;
	}

	/** 获取资源对应的关系型数据库服务类，需要资源id关联了关系型数据库配置才可用 **/
	public DbAccessHelper getDbAccessHelper() {
		DbAccessService dbas = this.getDbAccessService();
		// A new helper is built on every call, wrapping whatever access service the manager
		// returns for this id.
		return new DbAccessHelperImpl(dbas);
	}

	/** 获取资源对应的关系型数据库服务类，需要资源id关联了关系型数据库配置才可用 **/
	public DbAccessService getDbAccessService() {
		return DataAccessServiceManager.getDbAccessService(this.rscId);
	}

	public DbConnectService getDbConnectService() {
		return DataAccessServiceManager.getDbConnectService(this.rscId);
	}

	/**
	 * 获取资源对应的分布式缓存服务类，需要资源id关联了分布式缓存配置才可用
	 ***/
	public DistributedCacheService getDistributedCacheService() {
		return CacheServiceFactory.getDistributedCacheService(this.rscId);
	}


	/** 获取资源对应的MQ发送服务类，需要资源id关联了MQ配置才可用 **/
	public MqProducerService getMqProducerService() {
		return MqServiceFactory.getMqProducerService(this.rscId);
	}

	/** 获取资源对应的MQ消费服务类，需要资源id关联了MQ配置才可用 **/
	public MqConsumerService getMqConsumerService() {
		return MqServiceFactory.getMqConsumerService(this.rscId);
	}

	/** 平台资源ID **/
	public String getResourceId() {
		return this.rscId;
	}

	/** 平台资源ID **/
	public void setResourceId(String resourceId) {
		rscId = resourceId;
	}
}
