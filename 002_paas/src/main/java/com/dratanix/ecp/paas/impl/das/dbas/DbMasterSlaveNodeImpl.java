/*
 * Hands out database connections for one master alias and a list of slave aliases. Writes go to
 * the master, while reads start at a random slave, rotate through the rest, and fall back to the
 * master when no slave yields a connection. Each failed attempt raises a per-alias error counter.
 * Past 100 failures the alias is marked failed and its pool removed, and a background task
 * rebuilds and probes it every 60 seconds until it answers, which clears both the mark and the
 * counter. The failed-alias set and the counters are concurrent collections shared by callers and
 * those tasks.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import com.dratanix.ecp.paas.core.das.dbas.DbConnectProfile;
import com.dratanix.ecp.paas.core.locate.Node;
import com.dratanix.ecp.paas.impl.support.ExecutorUtil;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库主从节点
 * <br>实现PaaS节点数据库主从服务负载均衡
 */
public class DbMasterSlaveNodeImpl implements Node<DbConnectProfile>{
	
	private static Logger logger = LoggerFactory.getLogger(DbMasterSlaveNodeImpl.class);

	private static Random random = new Random();
	
	private static int ALIVE_CHECK_INTERVAL = 60000;
	
	public static DbConnectProfile getConnectProfile(String alias){
		// Times only connection acquisition, in milliseconds; e.g. start 1000 and end 1012 give a
		// profile carrying 12.
		long start = System.currentTimeMillis();
		Connection conn = DbConnectionProvider.getConnection(alias);
		long end = System.currentTimeMillis();
		return new DbConnectProfileImpl(conn, alias, end-start);
	}

	public DbMasterSlaveNodeImpl(){
		
	}
	
	/**
	 * 主数据库服务名称
	 */
	private String masterService = null;
	
	/**
	 * 数据库从服务名称列表
	 */
	private String[] slaveServices = null;

	/**
	 * Aliases that read selection skips while their pool is being rebuilt; an alias is added once
	 * its counter passes 100 and is removed only by the recovery task.
	 */
	private Set<String> failSlaves = ConcurrentHashMap.newKeySet();
	
	private Map<String, AtomicInteger> errorCounters = new ConcurrentHashMap<String, AtomicInteger>();
	private void aliveCheckDbPool(final String alias){
		logger.info("对故障节点的健康检查:{}", alias);
		AtomicInteger counter = errorCounters.get(alias);
		if(counter==null){
			counter = new AtomicInteger(0);
			errorCounters.put(alias, counter);
		}
		// A success never resets the counter, so it counts failures since the last recovery rather
		// than consecutive ones. add returning false keeps a second recovery task from being
		// scheduled for an alias that is already marked.
		int cv = counter.incrementAndGet();
		if(cv > 100 && failSlaves.add(alias)){
			DbConnectionProvider.removePool(alias);
			Runnable task = new Runnable() {
				
				@Override
				public void run() {
					logger.debug("aliveCheckDbPool->task:健康检查数据库连接池:{}", alias);
					DbConnectionProvider.rebuildPool(alias);
					if(DbConnectionProvider.checkAlive(alias)){
						failSlaves.remove(alias);
						errorCounters.remove(alias);
					}else{
						// Reschedules itself, so probing repeats every ALIVE_CHECK_INTERVAL until
						// checkAlive succeeds.
						ExecutorUtil.schedule(this, ALIVE_CHECK_INTERVAL);
					}
				}
			}; 
			ExecutorUtil.schedule(task, ALIVE_CHECK_INTERVAL);
		}
	}
	
	/**
	 * 从可用数据库连接池中获取连接, 遍历全部从数据库服务, 如果全部数据库均有异常, 则获取主数据库连接.
	 * 
	 * @return 数据库连接资料
	 */
	private DbConnectProfile failoverGetSlave(){
		DbConnectProfile profile = null;
		
		int ss = slaveServices.length;
		// slaveServices must be set and non-empty, since nextInt(0) throws. With 3 slaves and
		// nextStart 2, i runs 2,3,4 and curr visits 2,0,1, so every slave is tried once from a
		// random start.
		int nextStart = random.nextInt(ss);
		for(int i=nextStart; i<nextStart+ss; i++){
			int curr = i>=ss ? i-ss : i;
			String alias = this.slaveServices[curr];
			if(this.failSlaves.contains(alias)){
				continue;
			}
			try{
				profile = getConnectProfile(alias);
			}catch(Exception ex){
				aliveCheckDbPool(alias);
				logger.error("通过故障转移功能获取从库连接资料(DbConnectProfile)异常, 别名:{}", alias);
				logger.error("异常信息:{}", ex);
			}
			
			if(profile != null){
				break;
			}
		}
		
		if(profile == null){
			try{
				profile = getConnectProfile(this.masterService);
			}catch(Exception ex){
				// The master goes through the same counting, so repeated master failures can mark
				// it and rebuild its pool too.
				aliveCheckDbPool(this.masterService);
				logger.error("通过故障转移功能获取主库连接资料(DbConnectProfile), 别名:{}", this.masterService, ex);
			}
		}
		
		if(profile == null){
			throw new RuntimeException("通过故障转移功能获取读数据库节点连接异常, MasterSlaveNode:" + this);
		}
		
		return profile;
	}
	
	/**
	 * 获取主数据库别名
	 * 
	 * @return
	 */
	public String getMasterService() {
		return masterService;
	}

	/**
	 * 获取从数据库别名列表
	 * 
	 * @return
	 */
	public String[] getSlaveServices() {
		return slaveServices;
	}


	@Override
	public DbConnectProfile selectReadableService() {
		return failoverGetSlave();
	}
	
	@Override
	public DbConnectProfile selectWritableService() {
		return getConnectProfile(this.masterService);
	}

	
	/**
	 * 设置主数据库别名
	 * 
	 * @param masterService
	 */
	public void setMasterService(String masterService) {
		this.masterService = masterService;
	}

	/**
	 * 设置从数据库别名列表
	 * 
	 * @param slaveServices
	 */
	public void setSlaveServices(String[] slaveServices) {
		this.slaveServices = slaveServices;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(" @").append(this.getClass().getSimpleName()).append("{\n");
		sb.append(" masterService:").append(this.masterService).append(",");
		sb.append(" slaveServices:").append(Arrays.asList(this.slaveServices)).append(",");
		sb.append(" errorCounters:").append(this.errorCounters).append(",");
		sb.append(" failSlaves:").append(this.failSlaves);
		sb.append("}");
		return sb.toString();
	}

	
}
