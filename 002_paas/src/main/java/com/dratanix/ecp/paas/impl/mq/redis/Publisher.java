/*
 * Publishes a message by first appending it to the backlog list of every registered subscriber of
 * the channel. It then sends the pub/sub signal that makes listeners drain those lists. The
 * connection sits in a field that the helper also reads, so the public methods that set it are
 * synchronized.
 */
package com.dratanix.ecp.paas.impl.mq.redis;

import com.dratanix.ecp.commons.helper.Errors;
import com.dratanix.ecp.commons.utils.JsonUtil;
import com.dratanix.ecp.paas.core.mq.redis.IPublisher;

import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * 发布者角色
 * 
 * @ClassName: Publisher
 */
public class Publisher implements IPublisher {

	private Jedis jedis;

	@Override
	public synchronized void publish(String channel, String message) {
		jedis = JedisPoolFactory.getWritableConnection();
		try {
			// 持久化消息
			persistence(channel, message);
			jedis.publish(channel, message);
			System.out.println("将消息发送到 channel [" + channel + "]");
		} catch (Exception ex) {
			ex.printStackTrace();
			throw Errors.valueOf(ex, Errors.E222);
		} finally {
			JedisPoolFactory.closeWriableConnection(jedis);
		}
	}
	
	@Override
	public <T> void publish(String channel, T obj) {
		publish(channel, JsonUtil.toJson(obj));
	}

	@Override
	public synchronized void close(String channel) {
		jedis = JedisPoolFactory.getWritableConnection();
		try {
			jedis.publish(channel, "quit");
			jedis.del(channel);
		} finally {
			JedisPoolFactory.closeWriableConnection(jedis);
		}
	}

	/**
	 * 将消息持久化到List里面（{订阅者名称}/{频道名称} ，key：订阅者/频道名称）
	 * 
	 * @param message
	 */
	private void persistence(String channel, String message) {
		Set<String> subClients = jedis
				.smembers(RedisMQConsts.SUBSCRIBE_CENTER_KEY);
		for (String clientKey : subClients) {
			// Registry entries have the form "subscriber/channel", and the part after the first
			// slash is compared with the channel, so "svc/orders" matches "orders".
			if (channel.equals(clientKey.split("/")[1])) {
				jedis.rpush(clientKey, message);
				// Each push resets the list's lifetime to 86400 seconds, one day.
				jedis.expire(clientKey, 3600 * 24);
				System.out.println("将消息 ：[" + message + "] 持久化到 [" + clientKey
						+ "]");
			}
		}
	}
}
