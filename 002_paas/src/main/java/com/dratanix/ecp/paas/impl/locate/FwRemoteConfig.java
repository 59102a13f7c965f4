/*
 * Client for a remote configuration center that fetches node, pool, resource, environment and
 * service settings over HTTP and caches each successful answer per id. A static task builds the
 * singleton at class load and rebuilds it every 60 seconds, so the enable flag and the URL are
 * reread from System properties and all caches start empty again. Lookups throw
 * IllegalStateException when the center returns nothing.
 */
package com.dratanix.ecp.paas.impl.locate;

import com.dratanix.ecp.commons.utils.HttpClientUtil;
import com.dratanix.ecp.commons.utils.JsonUtil;
import com.dratanix.ecp.commons.utils.LogUtils;
import com.dratanix.ecp.paas.impl.support.ExecutorUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FwRemoteConfig {
	private static FwRemoteConfig instance = null;
	private boolean remoteConfig = true;
	private String remoteUrl = null;//远程配置中心地址
	
	/**
	 * Each instance has its own caches, and these are dropped whenever the refresh task replaces
	 * the instance.
	 */
	private Map<String, Object> envCache = new ConcurrentHashMap<>();//环境变量缓存
	private Map<String, Object> resourceCache = new ConcurrentHashMap<>();//资源配置缓存
	private Map<String, Object> poolCache = new ConcurrentHashMap<>();//虚拟池配置缓存
	private Map<String, Object> nodeCache = new ConcurrentHashMap<>();//节点配置缓存
	private Map<String, Object> serviceCache = new ConcurrentHashMap<>();//服务配置缓存

	public static FwRemoteConfig getInstance(){
		return instance;
	}

	private FwRemoteConfig(){
		String rc = System.getProperty("remote.config");
		// Any other value, including a missing property, disables remote lookups.
		this.remoteConfig = "true".equals(rc);
		this.remoteUrl = System.getProperty("remote.config.url");
		LogUtils.debug(new StringBuilder("remoteConfig:").append(this.remoteConfig).append(",remoteUrl:").append(this.remoteUrl).toString());
	}

	public Map<String, Object> getNodeConfig(String poolId){
		Map<String, Object> tar = (Map<String, Object>)this.nodeCache.get(poolId);
		// Only non-null results are cached, so a missing or failed entry is fetched again on the
		// next call.
		if(tar == null){
			tar = getRemoteConfig("node.fetchNodeConfig", poolId);
			if(tar == null){
				String errorMsg = new StringBuilder("poolId[").append(poolId).append("]对应 虚拟节点 配置不存在").toString();
				throw new IllegalStateException(errorMsg);
			}

			this.nodeCache.put(poolId, tar);
		}

		return tar;
	}

	public Map<String, Object> getPoolConfig(String poolId){
		Map<String, Object> tar = (Map<String, Object>)this.poolCache.get(poolId);
		if(tar == null){
			tar = getRemoteConfig("pool.fetchPoolConfig", poolId);
			if(tar == null){
				String errorMsg = new StringBuilder("poolId[").append(poolId).append("]对应 虚拟池 配置不存在").toString();
				throw new IllegalStateException(errorMsg);
			}

			this.poolCache.put(poolId, tar);
		}

		return tar;
	}

	/**
	 * 远程获取配置
	 * 
	 * @param pa 指令
	 * @param id id
	 * @return 配置
	 */
	private Map getRemoteConfig(String pa, String id){
		// Without remote.config.url every fetch yields null, which the public getters turn into
		// IllegalStateException.
		if(this.remoteUrl==null)return null;
		try{
			StringBuilder req = new StringBuilder();
			req.append(this.remoteUrl);
			req.append("?pa=").append(pa);
			req.append("&id=").append(id);
			
			Map<String,String> params = new HashMap<>();
			params.put("pa", pa);
			params.put("id", id);
			// pa and id are sent both in the query string and as post parameters. The reply is
			// parsed as JSON into a Map, and any exception is logged and reported as null.
			String res = HttpClientUtil.post(req.toString(), params);
			LogUtils.debug(new StringBuilder("config response:").append(res).toString());

			return JsonUtil.toBean(res, Map.class);
		}catch(Exception ex){
			LogUtils.error("远程获取配置异常", ex);
			return null;
		}
	}

	static{
		// The instance field is declared earlier in the file, so its null initialiser runs before
		// this block and does not undo the first assignment. The finally block reschedules even if
		// construction throws, so the refresh keeps running.
		Runnable task = new Runnable(){
			public void run(){
				try{
					instance = new FwRemoteConfig();
					LogUtils.debug("update FwRemoteConfig");
				}finally{
					ExecutorUtil.schedule(this, 60000L);
				}
			}
		};
		task.run();
	}

	public Map<String, Object> getResourceConfig(String resourceId){
		Map<String, Object> tar = (Map<String, Object>)this.resourceCache.get(resourceId);
		if(tar == null){
			tar = getRemoteConfig("resource.fetchResourceConfig", resourceId);
			if(tar == null){
				String errorMsg = new StringBuilder("resourceId[").append(resourceId).append("]对应 资源 配置不存在").toString();
				throw new IllegalStateException(errorMsg);
			}

			this.resourceCache.put(resourceId, tar);
		}

		return tar;
	}

	public Map<String, String> getResourceEnvironment(String resourceId){
		Map<String, String> tar = (Map<String, String>)this.envCache.get(resourceId);
		if(tar == null){
			tar = getRemoteConfig("resource.fetchEnvironmentConfig", resourceId);
			if(tar == null){
				String errorMsg = new StringBuilder("resourceId[").append(resourceId).append("]对应 环境变量 配置不存在").toString();
				throw new IllegalStateException(errorMsg);
			}

			this.envCache.put(resourceId, tar);
		}

		return tar;
	}

	public Map<String, Object> getServiceConfig(String serviceId){
		Map<String, Object> tar = (Map<String, Object>)this.serviceCache.get(serviceId);
		if(tar == null){
			tar = getRemoteConfig("service.fetchServiceConfig", serviceId);
			if(tar == null){
				String errorMsg = new StringBuilder("serviceId[").append(serviceId).append("]对应 服务 配置不存在").toString();
				throw new IllegalStateException(errorMsg);
			}

			this.serviceCache.put(serviceId, tar);
		}

		return tar;
	}

	public boolean hasRemoteConfig(){
		return this.remoteConfig;
	}
}
