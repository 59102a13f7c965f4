/*
 * Holds the RabbitMQ connection settings for one resource id and rebuilds them only when that
 * resource's configuration changes. setResourceId stores the id and calls update at once. update
 * compares a hash of the resource, pool, node and service configs with the hash from the last
 * rebuild. When the two differ, it reads the node entries into the durable flag, heartbeat,
 * timeout and a list of broker addresses. Subclasses open their connections from connectFactory
 * and address and name their objects by durable.
 */
package com.dratanix.ecp.paas.impl.mq.rabbitMQ;

import com.dratanix.ecp.commons.helper.Errors;
import com.dratanix.ecp.commons.utils.HashUtil;
import com.dratanix.ecp.paas.core.mq.ConsumerHandler;
import com.dratanix.ecp.paas.core.mq.MqConsumerService;
import com.dratanix.ecp.paas.core.mq.MqProducerService;
import com.dratanix.ecp.paas.impl.locate.FwPaasConfig;
import com.dratanix.ecp.paas.impl.support.Updatable;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.ConnectionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractMqService implements Updatable, MqProducerService, MqConsumerService {
	
	private static final String MQ_POOL = "mqPool";
	
	private static Logger logger = LoggerFactory.getLogger(AbstractMqService.class);
	
	private String resourceId;
	
	/**
	 * Hash from the last successful rebuild; it stays 0 until the first rebuild.
	 */
	private long lastConfigHashcode = 0L;
	
	protected boolean durable;								//是否使用持久化
	
	protected Address[] address;							//集群地址
	
	protected ConnectionFactory connectFactory;		//连接工厂

	@Override
	public String getResourceId() {
		return resourceId;
	}
	
	@Override
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
		update();
	}
	
	@Override 
	public Object update() {
		
		logger.debug("开始更新资源[{}]的消息队列(RabbitMQ实现)配置......", resourceId);
		long hash = getConfigHashcode();
		logger.debug("lastConfigHashcode[{}], currentConfigHashcode[{}]", lastConfigHashcode, hash);
		// Equal hashes keep the existing factory, addresses and durable flag unchanged.
		if (lastConfigHashcode != hash) {
			logger.debug("2次hash变化,表明配置变化,执行配置变更");
			Map<String, Object> rm = FwPaasConfig.getResourceConfig(resourceId);
			// MQ池ID
			String poolId = (String)rm.get(MQ_POOL);
			Map<String, Object> nc = FwPaasConfig.getNodeConfig(poolId);
			logger.debug("RabbitMQ节点配置:{}", nc);
			int heatbeat = 0;
			int timeout = 0;
			List<Address> addrs = new ArrayList<>();
			// Each node overwrites durable, heartbeat and timeout, while addresses accumulate from
			// all nodes. For example, nodes A with heartbeat "10" and B with "30" end with 30 if B
			// is iterated last.
			for (Map.Entry<String, Object> e : nc.entrySet()) {	
				Map item = (Map)e.getValue();
				// Only the exact string "true" turns durability on; a missing value throws
				// NullPointerException.
				durable = ((String)item.get("durable")).equals("true") ? true : false;
				heatbeat = Integer.valueOf((String)item.get("heartbeat"));
				timeout = Integer.valueOf((String)item.get("timeout"));
				List<Map> services = (List<Map>)item.get("services");
				for(Map i : services) {
					String serviceId = (String)i.get("service_id");
					Map<String, Object> s = FwPaasConfig.getServiceConfig(serviceId);
					String hostIp = (String)s.get("host_ip");
					String port = (String)s.get("port");
					// A non-numeric port throws NumberFormatException before lastConfigHashcode is
					// set, so the next update tries the rebuild again.
					Address addr = new Address(hostIp, Integer.parseInt(port));
					addrs.add(addr);
				}
			}
			connectFactory = new ConnectionFactory();
			connectFactory.setRequestedHeartbeat(heatbeat);
			connectFactory.setConnectionTimeout(timeout);
			address = addrs.toArray(new Address[addrs.size()]);
			// The hash is stored only after every field is rebuilt, so an exception above leaves
			// the old hash and forces a retry.
			lastConfigHashcode = hash;
		} else {
			logger.debug("2次hash未变化,表明配置未变化,不执行配置变更");
		}
		logger.debug("开始更新资源[{}]的消息队列(RabbitMQ实现)配置.", resourceId);
		return this;
	}
	
	/**
	 * 获取配置哈希
	 * 
	 * @return				哈希值
	 */
	private long getConfigHashcode() {
		// The hash sums the pool id's String.hashCode with DJB hashes of the pool config, the node
		// config, each service reference entry and each referenced service config. Any failure,
		// such as a resource without an mqPool entry, is logged and rethrown as an E401 error
		// carrying the resource id.
		try {
			long hash = 0L;
			Map<String, Object> configs = FwPaasConfig.getResourceConfig(resourceId);
			String poolId = (String)configs.get(MQ_POOL);
			hash += poolId.hashCode();
			
			/*
			 * 取得Mq池哈希
			 */
			Map<String, Object> poolConfig = FwPaasConfig.getPoolConfig(poolId);
			hash += HashUtil.toDJBHash(poolConfig);
			
			/*
			 * 取得Mq节点哈希
			 */
			Map<String, Object> nc = FwPaasConfig.getNodeConfig(poolId);
			hash += HashUtil.toDJBHash(nc);
			
			/*
			 * 取得Mq服务哈希
			 */
			for (Map.Entry<String, Object> e : nc.entrySet()) {	
				Map<String, Object> n = (Map<String, Object>)e.getValue();
				List<Map> services = (List<Map>)n.get("services");
				for(Map sn : services) {
					hash += HashUtil.toDJBHash(sn);
					String serviceId = (String)sn.get("service_id");
					Map<String, Object> s = FwPaasConfig.getServiceConfig(serviceId);
					hash += HashUtil.toDJBHash(s);
				}
			}
			return hash;

		} catch (Exception ex) {
			String errorMsg = new StringBuilder("获取配置异常, resourceId:").append(resourceId).toString();
			logger.error(errorMsg, ex);
			throw Errors.clone(Errors.E401, errorMsg);
		}
	}
	
	
	/**
	 * The messaging methods do nothing here, and the producer and consumer subclasses override the
	 * ones for their role.
	 */
	@Override
	public <T> void consumeBroadcast(String exchangeName, String queueName, String routeKey, Class<T> classOfT,
			ConsumerHandler callBack) {
		
	}
	
	@Override
	public <T> void consumeDirect(String exchangeName, String queueName, String routeKey, Class<T> classOfT,
			ConsumerHandler callBack) {
		
	}
	
	@Override
	public <T> void BroadcastMessage(String exchangeName, T message) {
		
	}
	
	@Override
	public <T> void BroadcastMessage(String exchangeName, List<T> messageList) {
		
	}
	
	@Override
	public <T> void sendMessage(String exchangeName, String queueName, String routeKey, T message) {
		
	}
	
	@Override
	public <T> void sendMessage(String exchangeName, String queueName, String routeKey, List<T> messageList) {
		
	}

}
