/*
 * Backs the cache service with a spymemcached client whose server list is built from the platform
 * configuration for a resource id. setResourceId triggers update, which adds hashes of the
 * resource, pool, node and service config into one fingerprint and rebuilds the client only when
 * that fingerprint differs from the last one. Until setResourceId or update succeeds, the client
 * field is null, so cache calls made before then throw. Expiries arrive in milliseconds and reach
 * memcached in whole seconds, and large bulk reads are fetched in chunks of 500 keys.
 */
package com.dratanix.ecp.paas.impl.cache.distributed.memcached;

import com.dratanix.ecp.commons.helper.Errors;
import com.dratanix.ecp.commons.utils.HashUtil;
import com.dratanix.ecp.paas.core.cache.DistributedCacheService;
import com.dratanix.ecp.paas.impl.locate.FwPaasConfig;
import com.dratanix.ecp.paas.impl.support.Updatable;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.CASResponse;
import net.spy.memcached.CASValue;
import net.spy.memcached.DefaultConnectionFactory;
import net.spy.memcached.HashAlgorithm;
import net.spy.memcached.MemcachedClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpyDirectMemcachedServiceImpl implements DistributedCacheService,Updatable {
	private static Logger logger = LoggerFactory.getLogger(SpyDirectMemcachedServiceImpl.class);
	/**
	 * Bulk reads with this many keys or more are split into chunks of this size; for example, 1234
	 * keys run as two chunks of 500 and a final chunk of 234.
	 */
	private static final int MULTI_KEYS_THRESHOLD = 500;
	
	static {
		// Tells spymemcached's logging to use its Log4J adapter; this runs once at class load,
		// before this class creates any client.
		System.setProperty("net.spy.logger.LoggerImpl","net.spy.memcached.compat.log.Log4JLogger");
	}
	
	private String rscId = null;
	
	/**
	 * Replaced as a whole by update, and null until the first successful update.
	 */
	private MemcachedClient mcc = null;
	
	/**
	 * Fingerprint of the config behind mcc; starting at 0 makes the first update rebuild unless
	 * the computed sum is also 0.
	 */
	private long lastConfigHashcode = 0;

	public SpyDirectMemcachedServiceImpl() {};
	
	/**
	 * This constructor only stores the id and does not connect, unlike setResourceId, so update
	 * must run before any cache call.
	 */
	public SpyDirectMemcachedServiceImpl(String resourceId) {
		if( resourceId == null ) {
			String cause = "resourceId不能为空";
			throw Errors.clone(Errors.E700, cause);
		}
		this.rscId = resourceId;
	}
	
	public boolean compareAndSet(String key, Object oldValue, Object newValue) {
		// A null value never matches, so either null returns false without contacting the server.
		if(oldValue == null || newValue == null)
			return false;
		
		// gets returns the value with its CAS token; the swap succeeds only if nobody changed the
		// key since, otherwise cas gives a non-OK response and this returns false.
		CASValue<Object> v = mcc.gets(key);
		if(v != null && oldValue.equals(v.getValue())) {
			return mcc.cas(key, v.getCas(), newValue) == CASResponse.OK;
		}else
			return false;	
	}

	public boolean delete(String key) {
		// The delete result is not waited on, so true only means the request was issued.
		mcc.delete(key);
		return true;
	}

	public boolean delete(String key, long expiry) {
		// Milliseconds become seconds by integer division, so 1500 ms becomes 1 and anything under
		// 1000 ms becomes 0.
		int exp = (int)(expiry/1000);
		mcc.delete(key, exp);
		return true;
	}

	public Object get(String key) {
		return mcc.get(key);
	}

	public Object get(String key, Callable refreshSource) {
		Object v = null;
		try{
			// A read failure is logged and treated as a miss, so the refresh source still runs.
			v = this.get(key);
		}catch(Exception ex) {
			logger.error("get key:{}, error:{}", key, ex);
		}
		
		if( v == null ) {
			try{
				// A null result is returned without being cached, so the next call runs the source
				// again.
				v = refreshSource.call();
				if( v != null )
					this.set(key, v);
			}catch(Exception ex) {
				String cause = new StringBuilder("执行刷新缓存对象失败, key:").append(key).toString();
				logger.warn(cause, ex);
				// Any exception from the source, or from writing its result back, is rethrown as
				// E402 with the key in the message.
				throw Errors.clone(Errors.E402, cause);
			}
		}
		
		return v;
	}

	/** 获得缓存对象, 缓存对象的已过期时间,如果缓存中不存在该对象, 则执行刷新代码获取数据, **/
	public Object get(String key,Callable refreshSource,long expiry) {
		Object v = null;
		try{
			v = this.get(key);
		}catch(Exception ex) {
			logger.error("get key:{}, error:{}", key, ex);
		}
		if( v == null ) {
			try{
				v = refreshSource.call();
				// Same flow as the two-argument get, except that the loaded value is stored with
				// the given expiry in milliseconds.
				if( v != null )
					this.set(key, v, expiry);
			}catch(Exception ex) {
				String cause = new StringBuilder("执行刷新缓存对象失败, key:").append(key).toString();
				logger.warn(cause, ex);
				throw Errors.clone(Errors.E402, cause);
			}
		}
		
		return v;
	}

	public Object getAndSet(String key, Object newValue) {
		// The returned value is the one read before this set; an expiry of 0 stores the new value
		// with no time limit.
		Object v = mcc.get(key);
		mcc.set(key, 0, newValue);
		
		return v;
	}
	
	private long getConfigHashcode() {
		try {
			// Parts are combined by plain long addition, which wraps on overflow.
			long hash = 0;
			Map<String, Object> rm = FwPaasConfig.getResourceConfig(rscId);
			
			String poolId = (String) rm.get("cachePool");
			// A resource with no cachePool entry gives a null pool id here; that exception, like
			// any other below, is rethrown as E403.
			hash += poolId.hashCode();
			
			// 获得资源对应的缓存池配置
			Map<String, Object> pool = FwPaasConfig.getPoolConfig(poolId);
			hash += HashUtil.toDJBHash(pool);

			/** 判断集群中节点配置数及获得所有的节点id **/
			Map<String, Object> nc = FwPaasConfig.getNodeConfig(poolId);
			hash += HashUtil.toDJBHash(nc);

			for (Map.Entry<String, Object> e : nc.entrySet()) {
				Map<String, Object> n = (Map<String, Object>) e.getValue();
				List<Map<String, Object>> services = (List<Map<String, Object>>) n
						.get("services");
				// Both each node's service entry and the service config it names are added, which
				// covers the entries update later reads host and port from.
				for (Map<String, Object> item : services) {
					hash +=HashUtil.toDJBHash(item);
					String serviceId = (String) item.get("service_id");
					Map<String, Object> s = FwPaasConfig
							.getServiceConfig(serviceId);
					hash +=HashUtil.toDJBHash(s);
				}
			}

			return hash;
		} catch (Exception ex) {
			String errorMsg = new StringBuilder().append("获取配置异常, rscId:")
					.append(rscId).toString();
			logger.error(errorMsg, ex);
			throw Errors.clone(Errors.E403, errorMsg);
		}
	}

	public Map<String, Object> getMulti(Collection<String> keys) {
		try{
			// Fewer than 500 keys go out in a single getBulk call.
			if( keys.size() < MULTI_KEYS_THRESHOLD ) {
				return mcc.getBulk(keys);
			}else {
				Map<String,Object> rtv = new HashMap<String, Object>();
				
				// Count of full chunks; the leftover keys are fetched after the loop.
				int times = keys.size()/MULTI_KEYS_THRESHOLD;
				Iterator<String> it = keys.iterator();
				for(int i=0;i<times;i++) {
					List<String> ks = new ArrayList<String>(MULTI_KEYS_THRESHOLD);
					for(int j=0;j<MULTI_KEYS_THRESHOLD;j++) {
						ks.add(it.next());
					}
					Map<String,Object> r = mcc.getBulk(ks);
					if( r != null )
						rtv.putAll(r);
				}
				
				List<String> ks = new ArrayList<String>(MULTI_KEYS_THRESHOLD);
				while( it.hasNext() ) {
					ks.add(it.next());
				}
				
				if( ks.size() > 0 ) {
					Map<String,Object> r = mcc.getBulk(ks);
					if( r != null )
						rtv.putAll(r);
				}
				
				return rtv;
			}
		}catch(Exception ex) {
			// Any failure, even in one chunk, drops the results gathered so far and returns an
			// empty map, so callers see every key as a miss.
			logger.error("get multi:{}, error:{}", keys, ex);
			return new HashMap<String,Object>();
		}
	}

	public String getResourceId() {
		return rscId;
	}

	public boolean set(String key, Object value) {
		// An expiry of 0 stores with no time limit; as with delete, the write is not waited on.
		mcc.set(key, 0, value);
		return true;
	}

	public void set(String key, Object value, long expiry) {
		int exp = (int) (expiry / 1000);
		mcc.set(key, exp, value);
	}

	public void setResourceId(String resourceId) {
		// Storing the id and then calling update means setting an id connects at once, and a
		// config error surfaces here as E403.
		this.rscId = resourceId;
		
		/** 执行初次连接池加载 **/
		update();
	}

	/**
	 * 重新配置连接池
	 */
	public Object update() {
		logger.debug("开始更新资源[{}]的分布式缓存(Memcached实现)配置......", this.rscId);
		
		//获取最新的配置hashcode
		long hashcode = getConfigHashcode();
		logger.debug("lastConfigHashcode[{}], currentConfigHashcode[{}]",  this.lastConfigHashcode, hashcode);
		
		// A changed fingerprint rebuilds the client from scratch, while an equal one leaves the
		// current client untouched.
		if( this.lastConfigHashcode != hashcode ) {
			logger.debug("2次hash变化,表明配置变化,执行配置变更");
			Map<String, Object> rm = FwPaasConfig.getResourceConfig(rscId);
			
			String poolId = (String)rm.get("cachePool");
			Map<String, Object> nc = FwPaasConfig.getNodeConfig(poolId);
			logger.debug("Memcached节点配置:{}", nc);
			// Addresses are gathered in node order, then service order; a missing or non-numeric
			// port throws before the try below, so that exception is not wrapped as E403.
			List<InetSocketAddress> addrs = new LinkedList<InetSocketAddress>();
			for (Map.Entry<String, Object> e : nc.entrySet()) {
				Map<String,Object> item = (Map<String,Object>) e.getValue();
				List<Map<String, Object>> services = (List<Map<String, Object>>) item
						.get("services");
				for (Map<String, Object> i : services) {
					String serviceId = (String) i.get("service_id");
					Map<String, Object> s = FwPaasConfig
							.getServiceConfig(serviceId);
					String hostIp = (String) s.get("host_ip");
					String port = (String) s.get("port");
					InetSocketAddress addr = new InetSocketAddress(hostIp, Integer.parseInt(port));
					addrs.add(addr);
				}
			}
			try {
				// Operation queue length 16384, read buffer size 16384, and Ketama consistent
				// hashing to spread keys over the servers; each operation times out after 2000 ms.
				DefaultConnectionFactory cf = new DefaultConnectionFactory(16384,16384,HashAlgorithm.KETAMA_HASH) {  
			        @Override  
			        public long getOperationTimeout() {  
			            return 2000;  
			        }  
				};  
				
				MemcachedClient mc = new MemcachedClient(cf,addrs);
				// The new client is published before the old one is shut down, so callers always
				// find a client; the old one gets up to 30 seconds to finish queued work.
				MemcachedClient oc = this.mcc;
				this.mcc = mc;
				// The fingerprint is recorded only after the new client exists, so a failed build
				// is retried on the next update.
				this.lastConfigHashcode = hashcode;
				if( oc != null ) {
					oc.shutdown(30, TimeUnit.SECONDS);
				}
			} catch (Exception ex) {
				String errorMsg = "创建spy驱动Memcached客户端对象失败";
				logger.error(errorMsg, ex);
				throw Errors.clone(Errors.E403, errorMsg);
			}
		}else {
			logger.debug("2次hash未变化,表明配置未变化,不执行配置变更");
		}
		
		logger.debug("完成更新资源[{}]的分布式缓存(Memcached实现)配置.", this.rscId);
		
		// Returns itself, so the factory's map stores the same instance after each refresh.
		return this;
	}
}
