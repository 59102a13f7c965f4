package com.dratanix.ecp.paas.core.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The Cache Service.
 * 
 */
public interface CacheService {
    
	/**
	 * get some value from cache
	 * 
	 * @param <T>
	 * @param key
	 * @return
	 */
    <T> T get(String key);
    
    /**
     * get some value from cache.
     * 
     * @param <T>
     * @param key
     * @param load       callable that to load value when cache is empty
     * @return
     */
    <T> T get(String key, Callable load);
    
    /**
     * get multiple key-values from cache
     * 
     * @param keys
     * @return
     */
    Map<String, Object> getMulti(Collection<String> keys);
    
    /**
     * set key-value to cache
     * 
     * @param key
     * @param value
     * @return
     */
    boolean set(String key, Object value); 
    
    /**
     * atomically set the expected value to a new one.
     * 
     * 
     * @param key
     * @param expectValue
     * @param newValue
     * @return
     */
    boolean compareAndSet(String key, Object expectValue, Object newValue);
    
    /**
     * delete key-value from cache
     * 
     * @param key
     * @return
     */
    boolean delete(String key);
    
    /**
     * atomically set the value to a new_value and return the old value.
     * 
     * @param <T>
     * @param key
     * @param newValue
     * @return
     */
    <T> T getAndSet(String key, Object newValue);
    
}
