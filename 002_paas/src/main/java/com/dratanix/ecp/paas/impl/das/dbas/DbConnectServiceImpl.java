/*
 * Builds and refreshes database routing for one resource id from FwPaasConfig. update()
 * fingerprints the resource, pool, node and service settings as a sum of hashes. When that sum
 * changes, it rebuilds the master/slave nodes keyed by node number, registers a connection pool
 * for each service that has none yet, and swaps in a locator chosen by the pool's algorithm. The
 * getConnectProfile methods then send a sharding hash code through that locator to a node and pick
 * its writable or readable service. setResourceId runs update(), and dbLocator stays null until an
 * update has finished.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import com.dratanix.ecp.commons.utils.DESEncryptUtil;
import com.dratanix.ecp.commons.utils.HashUtil;
import com.dratanix.ecp.commons.utils.LogUtils;
import com.dratanix.ecp.paas.core.das.dbas.DbConnectProfile;
import com.dratanix.ecp.paas.core.das.dbas.DbConnectService;
import com.dratanix.ecp.paas.core.locate.Node;
import com.dratanix.ecp.paas.core.locate.NodeLocator;
import com.dratanix.ecp.paas.impl.locate.FwPaasConfig;
import com.dratanix.ecp.paas.impl.locate.NodeLocators;
import com.dratanix.ecp.paas.impl.support.Updatable;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 数据库连接服务实现类。
 */
public class DbConnectServiceImpl implements DbConnectService, Updatable {
	
	/**
	 * Key for every FwPaasConfig lookup; the no-arg constructor leaves it null until setResourceId
	 * is called.
	 */
	private String resourceId = null;

	/**
	 * Fingerprint from the last rebuild; starting at 0 means the first update rebuilds unless the
	 * computed sum is also 0.
	 */
	private long lastConfigHashcode = 0;

	/**
	 * Assigned only in setDbLocatorByAlgorithm, so the routing methods throw NullPointerException
	 * before the first successful update.
	 */
	private NodeLocator dbLocator = null;
	
	/**
	 * Only this rwMode value selects the master; any other value, null included, takes the read
	 * path.
	 */
	private final static String WRITE_MODE = "w";
	private final static String ALGORITHM_CONSISTENT_HASH = "consistent-hash";
	private final static String ALGORITHM_MOD = "mod";
	private final static String ALGORITHM_RANG = "rang";
	private final static String ALGORITHM = "algorithm";
	
	public DbConnectServiceImpl() {
		
	}
	
	/**
	 * Unlike setResourceId, this does not run update(), so routing stays unavailable until
	 * update() is called.
	 */
	public DbConnectServiceImpl(String resourceId) {
		this.resourceId = resourceId;
	}

	@SuppressWarnings("unchecked")
	private long getConfigHashcode() {
		// The fingerprint is a plain sum that wraps silently on long overflow, and two different
		// configs with equal sums would skip a rebuild.
		long hash = 0L;
		Map<String, Object> rm = FwPaasConfig.getResourceConfig(resourceId);
		String poolId = (String) rm.get("dbPool");
		// A resource without a dbPool entry fails here with NullPointerException.
		hash += poolId.hashCode();

		Map<String, Object> pool = FwPaasConfig.getPoolConfig(poolId);
		hash += HashUtil.toDJBHash(pool);

		Map<String, Object> nc = FwPaasConfig.getNodeConfig(poolId);
		hash += HashUtil.toDJBHash(nc);

		// Each node's service mappings, and the service config each mapping names, also feed the
		// sum, so a change to a single service triggers a rebuild.
		for (Entry<String, Object> e : nc.entrySet()) {
			Map<String, Object> n = (Map<String, Object>) e.getValue();
			List<Map> services = (List<Map>) n.get("services");
			for (Map item : services) {
				hash += HashUtil.toDJBHash(item);

				String serviceId = (String) item.get("service_id");
				Map<String, Object> s = FwPaasConfig
						.getServiceConfig(serviceId);
				hash += HashUtil.toDJBHash(s);
			}
		}

		return hash;
	}

	/**
	 * {@inheritDoc}
	 */
	public DbConnectProfile getConnectProfile(String alias) {
		// Lookup by alias goes straight to the static node helper and does not use dbLocator.
		return DbMasterSlaveNodeImpl.getConnectProfile(alias);
	}

	/**
	 * {@inheritDoc}
	 */
	public DbConnectProfile getConnectProfile(String rwMode, String shardingHashCode) {
		// The cast holds because update() puts only DbMasterSlaveNodeImpl instances into the
		// locator.
		DbMasterSlaveNodeImpl n = (DbMasterSlaveNodeImpl) dbLocator.locate(shardingHashCode);
		if (WRITE_MODE.equals(rwMode)) {
			return n.selectWritableService();
		} else {
			return n.selectReadableService();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public List<DbConnectProfile> getConnectProfiles(String rwMode) {
		Map<Long, Node> nodes = dbLocator.getNodes();
		List<DbConnectProfile> profiles = new ArrayList<DbConnectProfile>(
				nodes.size());
		// Writes are strict: a failing or null master aborts the whole list. Reads only log a node
		// with no reader and skip it, so the list can be shorter than the node count.
		if (WRITE_MODE.equals(rwMode)) {
			for (Entry<Long, Node> e : nodes.entrySet()) {
				DbMasterSlaveNodeImpl n = (DbMasterSlaveNodeImpl) e.getValue();
				DbConnectProfile profile = null;
				try {
					profile = n.selectWritableService();
				} catch (Exception ex) {
					throw new RuntimeException("获取虚拟节点主节点(master)数据库连接异常, 虚拟节点:"
							+ n, ex);
				}
				if (profile == null)
					throw new RuntimeException("获取虚拟节点主节点(master)数据库连接为空, 虚拟节点:"
							+ n);
				
				profiles.add(profile);
			}
		} else {
			for (Entry<Long, Node> e : nodes.entrySet()) {
				DbMasterSlaveNodeImpl n = (DbMasterSlaveNodeImpl) e.getValue();
				DbConnectProfile profile = n.selectReadableService();
				if(profile != null)
					profiles.add(profile);
				else		
					LogUtils.error("当前数据库组没有可用的读节点, 通过故障转移功能都无法获取连接, 虚拟节点:"+n);
			}
		}
		return profiles;
	}

	public String getResourceId() {
		return resourceId;
	}
	
	public String getWritePoolAlias(String shardingHashCode) {
		if(shardingHashCode == null) {
			// A null code routes exactly like "0".
			shardingHashCode = "0";
		}
		
		DbMasterSlaveNodeImpl n = (DbMasterSlaveNodeImpl) dbLocator.locate(shardingHashCode);
		// The returned service id is also the proxool alias under which settingProxoolProperties
		// registered that pool.
		return n.getMasterService();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
		update();
	}

	private Map toProxoolProps(Map config) {
		Map proxool = new HashMap();
		// The alias is the service_id, the same key that DbConnectionProvider.hasPool checks
		// before registering.
		proxool.put("proxool.alias", config.get("service_id"));
		
		String dbType = (String)config.get("dbType");
		// Only mysql and sqlserver get a driver URL and class; any other dbType leaves both keys
		// unset.
		if("mysql".equals(dbType)) {
			StringBuilder dbUrl = new StringBuilder();
			dbUrl.append("jdbc:mysql://").append(config.get("host_ip"));
			dbUrl.append(":").append(config.get("port")).append("/");
			dbUrl.append(config.get("dbName"));
			dbUrl.append("?useUnicode=true&characterEncoding=utf-8&zeroDateTimeBehavior=convertToNull");//处理0000-00-00时间数据
			proxool.put("proxool.driver-url", dbUrl.toString());
			proxool.put("proxool.driver-class", "com.mysql.jdbc.Driver");
		} else if("sqlserver".equals(dbType)){
			StringBuilder dbUrl = new StringBuilder();
			dbUrl.append("jdbc:jtds:sqlserver://").append(config.get("host_ip"));
			dbUrl.append(":").append(config.get("port")).append("/");
			dbUrl.append(config.get("dbName"));
			proxool.put("proxool.driver-class", "net.sourceforge.jtds.jdbc.Driver");
			proxool.put("proxool.driver-url", dbUrl.toString());
		}
		
		proxool.put("user", config.get("dbUser"));
		
		//解密---开始
		String dbPassword = (String)config.get("dbPassword");
		Key key;
		try {
			key = DESEncryptUtil.getKey();
			// The stored password is hex-encoded DES ciphertext, so it is hex-decoded first and
			// then decrypted. If either checked exception occurs, the password is logged as
			// missing and the map goes on without it.
			byte[] decryData = DESEncryptUtil.doDecrypt(key, Hex.decodeHex(dbPassword.toCharArray()));  
			proxool.put("password", new String(decryData));
		} catch (NoSuchAlgorithmException e) {
			LogUtils.error("加密过程异常", e);
		} catch (DecoderException e) {
			LogUtils.error("加密过程异常", e);
		}
		//解密---结束
		
		proxool.put("proxool.minimum-connection-count", config.get("minPoolSize"));
		proxool.put("proxool.maximum-connection-count", config.get("maxPoolSize"));
		proxool.put("proxool.maximum-connection-lifetime", config.get("lifetime"));
		proxool.put("proxool.simultaneous-build-throttle", "10");
		// 日志中不输出解密后的密码
		Map logged = new HashMap(proxool);
		logged.remove("password");
		LogUtils.debug(new StringBuilder("to proxool:").append(logged).toString());
		return proxool;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object update() {
		long hashcode = getConfigHashcode();

		LogUtils.debug(new StringBuilder("lastConfigHashcode[").append(
				lastConfigHashcode).append("], currentConfigHashcode[").append(
				hashcode).append("]").toString());

		// With an unchanged fingerprint, the existing nodes and locator are kept as they are.
		if (lastConfigHashcode != hashcode) {
			Map<String, Object> rm = FwPaasConfig.getResourceConfig(resourceId);
			String poolId = (String) rm.get("dbPool");

			Map<Long, Node> nodes = new HashMap<Long, Node>();
			Map<String, Object> nc = FwPaasConfig.getNodeConfig(poolId);
			for (Entry<String, Object> e : nc.entrySet()) {
				@SuppressWarnings("unchecked")
				Map<String, Object> n = (Map<String, Object>) e.getValue();
				// Node config keys must be numeric strings, or parseLong throws
				// NumberFormatException.
				Long no = Long.parseLong(e.getKey());
				String masterNo = (String) n.get("masterNo");
				DbMasterSlaveNodeImpl node = new DbMasterSlaveNodeImpl();

				@SuppressWarnings("unchecked")
				List<Map> services = (List<Map>) n.get("services");
				List<String> slaves = new ArrayList<String>();
				for (Map item : services) {
					// toString lets a numeric mapping_no match the string masterNo. For example,
					// with masterNo "1" and mappings 1 and 2, the first service becomes master and
					// the second a slave.
					String mapping = item.get("mapping_no").toString();
					String serviceId = (String) item.get("service_id");
					if (masterNo.equals(mapping))
						node.setMasterService(serviceId);
					else
						slaves.add(serviceId);
				}
				node.setSlaveServices(slaves.toArray(new String[] {}));
				nodes.put(no, node);
				
				// Pools are registered as each node is built, before the new locator becomes
				// visible.
				settingProxoolProperties(node.getMasterService());
				for(int i = 0; i < node.getSlaveServices().length; i++) {
					settingProxoolProperties(node.getSlaveServices()[i]);
				}
			}

			LogUtils.debug(new StringBuilder("DbConnectService[").append(
					resourceId).append("], nodes:").append(nodes).toString());

			// The hash is stored only after the locator is set, so an unsupported algorithm keeps
			// the old hash and the rebuild is retried on the next update.
			setDbLocatorByAlgorithm(poolId, nodes);
			lastConfigHashcode = hashcode;
 
			return this;
		} else {
			return this;
		}
	}
	
	/**
	 * 设置数据池。
	 * 
	 * @param serviceId
	 */
	@SuppressWarnings("unchecked")
	private void settingProxoolProperties(String serviceId) {
		try {
			Map<String, Object> si = FwPaasConfig.getServiceConfig(serviceId);
			// A service that already has a pool is not registered again, so changed settings for
			// an existing service id are not applied to its pool.
			if (!DbConnectionProvider.hasPool(serviceId)) {
				java.util.Map proxool = toProxoolProps(si);
				Properties poolDefine = DbConnectionProvider.buildPoolDefineProps(proxool);
				DbConnectionProvider.registerPoolFromProperty(poolDefine);
			}
		} catch (Exception ex) {
			LogUtils.error("初始化数据库服务异常, masterService:"+serviceId, ex);
		}
	}
	

	/**
	 * 根据分库算法，设置数据定位器。
	 * @param poolId
	 * @param nodes
	 */
	private void setDbLocatorByAlgorithm(String poolId, Map<Long, Node> nodes) {
		String algorithm = (String)FwPaasConfig.getPoolConfig(poolId).get(ALGORITHM);
		// A missing or unknown algorithm value throws, and the previous dbLocator stays in place.
		if(ALGORITHM_RANG.equals(algorithm)) {
			this.dbLocator = NodeLocators.newNumberRangeLocator(nodes);
		} else if(ALGORITHM_MOD.equals(algorithm)) {
			this.dbLocator = NodeLocators.newModLocator(nodes);
		} else if(ALGORITHM_CONSISTENT_HASH.equals(algorithm)) {
			this.dbLocator = NodeLocators.newConsistentHashLocator(nodes);
		} else {
			throw new IllegalArgumentException("分库算法(algorithm)配置异常, 不支持:"+algorithm);
		}
	}
}
