package com.dratanix.ecp.paas.core.cache;

import java.util.concurrent.Callable;

/**
 * Adds expiry-aware delete, get and set; this interface does not fix the unit of expiry.
 */
public interface DistributedCacheService extends CacheService {
	
	/**
	 * delete distributed cache item
	 * 
	 * @param key
	 * @param expiry
	 * @return
	 */
    boolean delete(String key, long expiry);    
    
    /**
     * get some value to cache.
     * 
     * @param <T>
     * @param key
     * @param load       callable that to load value when cache is empty
     * @param expiry
     * @return
     */
    <T> T get(String key, Callable load, long expiry);
    
    /**
     * put item to distributed cache
     * 
     * @param key
     * @param value
     * @param expiry
     */
    void set(String key, Object value, long expiry);     
}
