/*
 * Static facade that sends each configuration lookup to the remote config center when that is
 * enabled and otherwise to the local XML configuration.
 */
package com.dratanix.ecp.paas.impl.locate;

import java.util.Map;

public final class FwPaasConfig {

	private FwPaasConfig(){
		
	}

	static {
		// 加载顺序
		FwLocalConfig.getInstance();// 先加载 FwLocalConfig。
		FwRemoteConfig.getInstance();// 再加载 FwRemoteConfig。
	}

	/**
	 * 节点配置
	 * 
	 * @param poolId 虚拟池ID
	 * @return 节点配置
	 */
	public static Map<String, Object> getNodeConfig(String poolId){
		FwRemoteConfig rc = FwRemoteConfig.getInstance();
		// The remote flag is read from the current instance on every call. When it is on, a
		// missing remote entry throws IllegalStateException and nothing falls back to the local
		// file.
		if(rc.hasRemoteConfig()){
			return rc.getNodeConfig(poolId);
		}
		FwLocalConfig inst = FwLocalConfig.getInstance();
		return inst.getNodeConfig(poolId);
	}

	/**
	 * 虚拟池配置
	 * 
	 * @param poolId 虚拟池ID
	 * @return 虚拟池配置
	 */
	public static Map<String, Object> getPoolConfig(String poolId){
		FwRemoteConfig rc = FwRemoteConfig.getInstance();
		if(rc.hasRemoteConfig()){
			return rc.getPoolConfig(poolId);
		}
		FwLocalConfig inst = FwLocalConfig.getInstance();
		return inst.getPoolConfig(poolId);
	}

	/**
	 * 资源配置
	 * 
	 * @param resourceId 资源ID
	 * @return 资源配置
	 */
	public static Map<String, Object> getResourceConfig(String resourceId){
		FwRemoteConfig rc = FwRemoteConfig.getInstance();
		if(rc.hasRemoteConfig()){
			return rc.getResourceConfig(resourceId);
		}
		FwLocalConfig inst = FwLocalConfig.getInstance();
		return inst.getResourceConfig(resourceId);
	}

	/**
	 * 资源环境变量
	 * 
	 * @param resourceId 资源ID
	 * @return 资源环境变量
	 */
	public static Map<String, String> getResourceEnvironment(String resourceId){
		FwRemoteConfig rc = FwRemoteConfig.getInstance();
		if(rc.hasRemoteConfig()){
			return rc.getResourceEnvironment(resourceId);
		}
		FwLocalConfig inst = FwLocalConfig.getInstance();
		return inst.getResourceEnvironment(resourceId);
	}

	/**
	 * 服务配置
	 * 
	 * @param serviceId 服务ID
	 * @return 服务配置
	 */
	public static Map<String, Object> getServiceConfig(String serviceId){
		FwRemoteConfig rc = FwRemoteConfig.getInstance();
		if(rc.hasRemoteConfig()){
			return rc.getServiceConfig(serviceId);
		}
		FwLocalConfig inst = FwLocalConfig.getInstance();
		return inst.getServiceConfig(serviceId);
	}
}
