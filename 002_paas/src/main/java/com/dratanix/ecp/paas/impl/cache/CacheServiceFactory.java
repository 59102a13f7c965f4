/*
 * Keeps one distributed cache service per resource id, building it on first request and refreshing
 * all of them on a timer. A missing entry is created under a lock on the shared map with a second
 * lookup, so concurrent first calls for one id build one instance. The static initializer runs the
 * refresh task once at class load, and the task reschedules itself every 100 minutes even when a
 * pass throws.
 */
package com.dratanix.ecp.paas.impl.cache;

import com.dratanix.ecp.paas.core.cache.DistributedCacheService;
import com.dratanix.ecp.paas.impl.locate.ServiceImplLoader;
import com.dratanix.ecp.paas.impl.support.ExecutorUtil;
import com.dratanix.ecp.paas.impl.support.Updatable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CacheServiceFactory {
	private static final Logger log = LoggerFactory.getLogger(CacheServiceFactory.class);
	
	private static Map<String,DistributedCacheService> dcs = new ConcurrentHashMap<String,DistributedCacheService>(); 
	static {
		init();
	}
	
	public static DistributedCacheService getDistributedCacheService(String resourceId) {
		DistributedCacheService impl = dcs.get(resourceId);
		
		if(impl == null) {
			synchronized(dcs) {
				impl = dcs.get(resourceId);
				if(impl == null) {
					// The loaded object must implement Updatable, and its update result must be a
					// DistributedCacheService, or the casts throw.
					Updatable upd = (Updatable)ServiceImplLoader.getInstance("distributed_cache_service");
					upd.setResourceId(resourceId);
					impl = (DistributedCacheService)upd.update();
					
					dcs.put(resourceId, impl);
				}
			}
		}
		
		return impl;
	}
	
	private static void init() {
		Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				try {
					Map<String,DistributedCacheService> newDcs = new HashMap<String,DistributedCacheService>();
					
					for(String k:dcs.keySet()) {
						DistributedCacheService old = dcs.get(k);
						try{
							Updatable u = (Updatable)old;
							DistributedCacheService v = (DistributedCacheService)u.update();
							newDcs.put(k, v);
						}catch(Exception ex) {
							log.info("更新资源id:{}的分布式缓存异常", k, ex);
							
							// A failed refresh keeps the old instance, so that id stays usable.
							newDcs.put(k, old);
						}
					}				

					
					// Results are merged in one putAll after the loop instead of written during
					// iteration; ids added meanwhile are kept because nothing is removed.
					dcs.putAll(newDcs);
				}finally {
					//定时任务每100分钟更新一回
					ExecutorUtil.schedule(this, 100 * 60 * 1000);
				}
			}
		};
		
		updateTask.run();
	}
}
