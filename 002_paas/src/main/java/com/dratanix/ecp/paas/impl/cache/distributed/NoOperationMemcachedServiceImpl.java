/*
 * Acts as a cache that keeps nothing: every write, delete and compare-and-set reports success,
 * every read returns null, and each call is only logged at debug level. getMulti maps each
 * requested key to null, so callers see all keys as misses. update returns the same instance, so a
 * periodic refresh leaves it in place.
 */
package com.dratanix.ecp.paas.impl.cache.distributed;

import com.dratanix.ecp.paas.core.cache.DistributedCacheService;
import com.dratanix.ecp.paas.impl.support.Updatable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NoOperationMemcachedServiceImpl implements DistributedCacheService,Updatable {
	private static Logger logger = LoggerFactory.getLogger(NoOperationMemcachedServiceImpl.class);
	private String rscId;
	
	@Override
	public boolean compareAndSet(String key, Object oldValue, Object newValue) {
		logger.debug("getAndSet key:{}", key);
		logger.debug("oldValue:{}, newValue:{}", oldValue, newValue);
		return true;
	}

	@Override
	public boolean delete(String key) {
		logger.debug("delete key:{}", key);
		return true;
	}

	@Override
	public boolean delete(String key, long expiry) {
		logger.debug("deleete key:{}, expiry:{}", key, expiry);
		return true;
	}

	@Override
	public Object get(String key) {
		logger.debug("get key:{}", key);
		return null;
	}

	@Override
	public Object get(String key, Callable refreshSource) {
		logger.debug("get key[{}] with refreshSource", key);
		return null;
	}

	@Override
	public Object get(String key, Callable refreshSource, long expiry) {
		logger.debug("get key:{}, with Callable, expiry:{}", key, expiry);
		
		return null;
	}

	@Override
	public Object getAndSet(String key, Object newValue) {
		logger.debug("getAndSet key:{}, newValue:{}", key, newValue);
		return null;
	}

	@Override
	public Map<String, Object> getMulti(Collection<String> keys) {
		logger.debug("get multi keys:{}", keys);
		Map<String,Object> rtv = new HashMap<String, Object>();
		// Duplicate keys collapse into one map entry, and a null collection throws
		// NullPointerException here.
		for(String k:keys) {
			rtv.put(k, null);
		}
		return rtv;
	}

	@Override
	public String getResourceId() {
		return this.rscId;
	}

	@Override
	public boolean set(String key, Object value) {
		logger.debug("set key:{}, value:{}", key, value);
		return true;
	}

	@Override
	public void set(String key, Object value, long expiry) {
		logger.debug("getAndSet key:{}", key);
		logger.debug("value:{}, expiry:{}", value, expiry);
	}

	@Override
	public void setResourceId(String resourceId) {
		this.rscId = resourceId;
	}

	@Override
	public Object update() {
		return this;
	}

}
