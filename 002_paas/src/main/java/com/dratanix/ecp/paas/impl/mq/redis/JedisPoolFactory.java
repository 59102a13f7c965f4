/*
 * Hands out connections from a single Redis pool bean, loaded once from a Spring XML file on the
 * classpath; callers take a connection, use it, then give it back through the close method, which
 * prints and swallows any error.
 */
package com.dratanix.ecp.paas.impl.mq.redis;

import com.dratanix.ecp.commons.helper.Errors;

import org.springframework.context.support.ClassPathXmlApplicationContext;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

public class JedisPoolFactory {

	/**
	 * Built during class initialization, so a missing config file or bean makes the first use of
	 * this class fail.
	 */
	private static ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(
			"classpath:jedis.config.xml");
	private static JedisPool writeJedisPool = (JedisPool) context
			.getBean("writableJedisPool");

	/**
	 * 获取可写连接
	 * 
	 * @return
	 */
	public static Jedis getWritableConnection() {
		Jedis jedis = null;
		try {
			jedis = writeJedisPool.getResource();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw Errors.clone(Errors.E222, ex);
		}
		return jedis;
	}

	/**
	 * 关闭可写连接
	 * 
	 * @param jedis
	 */
	public static void closeWriableConnection(Jedis jedis) {
		if (jedis != null) {
			try {
				jedis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args){
		JedisPoolFactory.getWritableConnection();
		System.out.println("end...");
	}
}
