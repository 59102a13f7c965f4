/*
 * Caches one MQ producer service and one MQ consumer service per resource id, building each on
 * first request through ServiceImplLoader. Both getters do a lock-free read first, then a second
 * read under the map's monitor, so two threads asking for the same new id build only one instance.
 * The static initializer runs a refresh task once at class load. That task calls update() on every
 * cached producer and then re-registers itself through ExecutorUtil.schedule with 60000L. Cached
 * consumers are never passed through that refresh.
 */
package com.dratanix.ecp.paas.impl.mq;

import com.dratanix.ecp.paas.core.mq.MqConsumerService;
import com.dratanix.ecp.paas.core.mq.MqProducerService;
import com.dratanix.ecp.paas.impl.locate.ServiceImplLoader;
import com.dratanix.ecp.paas.impl.support.ExecutorUtil;
import com.dratanix.ecp.paas.impl.support.Updatable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqServiceFactory  {
	
	private final static Logger	log	= LoggerFactory.getLogger(MqServiceFactory.class);
	
	/**
	 * A ConcurrentHashMap lets the refresh task iterate and putAll while the getters read without
	 * holding the lock.
	 */
	private static Map<String, MqProducerService> producerMap = new ConcurrentHashMap<>();
	
	private static Map<String, MqConsumerService> consumerMap = new ConcurrentHashMap<>();
	
	static {
		init();
	}
	
	public static MqProducerService getMqProducerService(String resourceId) {
		MqProducerService procuderService = producerMap.get(resourceId);
		if (procuderService == null) {
			synchronized(producerMap) {
				procuderService = producerMap.get(resourceId);
				if (procuderService == null) {
					// The loaded object must implement Updatable for setResourceId and
					// MqProducerService for the cast of update()'s result.
					Updatable upd = (Updatable)ServiceImplLoader
							.getInstance("mq_producer_service");
					upd.setResourceId(resourceId);
					procuderService = (MqProducerService) upd.update();
					// The put happens inside the lock, so a thread waiting on the monitor finds
					// the instance on its second read.
					producerMap.put(resourceId, procuderService);
				}
			}
		}
		return procuderService;
	}
	
	public static MqConsumerService getMqConsumerService(String resourceId) {
		MqConsumerService consumerService = consumerMap.get(resourceId);
		if (consumerService == null) {
			synchronized(consumerMap) {
				consumerService = consumerMap.get(resourceId);
				if (consumerService == null) {
					Updatable upd = (Updatable)ServiceImplLoader
							.getInstance("mq_consumer_service");
					upd.setResourceId(resourceId);
					consumerService = (MqConsumerService) upd.update();
					consumerMap.put(resourceId, consumerService);
				}
			}
		}
		return consumerService;
	}
	
	
	private static void init() {
        Runnable updateTask = new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, MqProducerService> newProducerService = new HashMap<>();
					// Each entry is refreshed on its own, and a failure keeps the old instance, so
					// one bad resource config drops no other resource from the cache.
					for (String k : producerMap.keySet()) {
						MqProducerService old = producerMap.get(k);
						try {
							Updatable u = (Updatable)old;
							MqProducerService v = (MqProducerService)u.update();
							newProducerService.put(k, v);
						} catch (Exception ex) {
							log.info("更新资源id:{}的分布式缓存异常", k, ex);
							newProducerService.put(k, old);
						}
					}
					// putAll overwrites entries rather than clearing the map, so ids added by the
					// getters during the loop stay cached.
					producerMap.putAll(newProducerService);			
				} finally {
					// Rescheduling sits in finally, so the next run is registered even when the
					// loop throws.
					ExecutorUtil.schedule(this, 60000L);
				}
			}
        };
        // This first run happens at class load while the map is still empty, so its only effect is
        // to schedule the next run.
        updateTask.run();
	}
	
}
