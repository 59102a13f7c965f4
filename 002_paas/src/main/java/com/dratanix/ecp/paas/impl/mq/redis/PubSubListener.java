/*
 * Receives Redis pub/sub events for one named subscriber and treats each published message only as
 * a signal. On each signal it drains that subscriber's backlog list for the channel, keyed
 * "name/channel", and passes each entry to the callback handler. Subscribing adds that key to the
 * shared registry set, so publishers know to fill the list. Unsubscribing removes the key and
 * deletes the list. Pattern events are ignored.
 */
package com.dratanix.ecp.paas.impl.mq.redis;

import com.dratanix.ecp.paas.core.mq.redis.SubscribeHandler;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

public class PubSubListener extends JedisPubSub {

	// 订阅者名称
	private String subscriberName;
	// 订阅消息分发处理器
	private PSubHandler handler;
	// 订阅处理
	private SubscribeHandler subscribeHander;

	public PubSubListener(String subscriberName) {
		this.subscriberName = subscriberName;
		handler = new PSubHandler();
	}

	public void setSubscribeHander(SubscribeHandler subscribeHander) {
		this.subscribeHander = subscribeHander;
	}

	@Override
	public void onMessage(String channel, String message) {
		// A "quit" message ends this channel's subscription, yet the backlog is still drained
		// below.
		if (message.equalsIgnoreCase("quit")) {
			unsubscribe(channel);
		}
		handler.handle(channel, message);
	}

	@Override
	public void onPMessage(String pattern, String channel, String message) {

	}

	@Override
	public void onSubscribe(String channel, int subscribedChannels) {
		System.out.println("-------> " + channel);
		// Registration happens only once Redis confirms the subscription, so messages published
		// earlier are not pushed to this subscriber's list.
		handler.subscribe(channel);
	}

	@Override
	public void onUnsubscribe(String channel, int subscribedChannels) {
		handler.unsubscribe(channel);
	}

	@Override
	public void onPUnsubscribe(String channel, int subscribedChannels) {

	}

	@Override
	public void onPSubscribe(String channel, int subscribedChannels) {
	}

	/**
	 * 消息处理器
	 * 
	 * @ClassName: PSubHandler
	 */
	class PSubHandler {

		public PSubHandler() {
		}

		public void handle(String channel, String message) {
			// 收到消息后，修改的Key值
			String key = subscriberName + "/" + channel;
			Jedis jedis = JedisPoolFactory.getWritableConnection();
			try {
				// Peeks at the head and then pops it, delivering entries oldest first until lindex
				// returns null for an empty or missing list.
				while (true) {
					String lm = jedis.lindex(key, 0);
					if (lm == null)
						break;

					jedis.lpop(key);
					subscribeHander.receiveMessage(channel, lm);
				}
			} finally {
				JedisPoolFactory.closeWriableConnection(jedis);
			}
		}

		public void subscribe(String channel) {
			// 订阅时以订阅者/频道名称为Key值（list数据类型）
			String key = subscriberName + "/" + channel;
			Jedis jedis = JedisPoolFactory.getWritableConnection();
			try {
				// The check only avoids a redundant add; sadd alone would leave the set unchanged
				// for a duplicate.
				if (!jedis.sismember(RedisMQConsts.SUBSCRIBE_CENTER_KEY, key)) {
					jedis.sadd(RedisMQConsts.SUBSCRIBE_CENTER_KEY, key);
				}
			} finally {
				JedisPoolFactory.closeWriableConnection(jedis);
			}
		}

		public void unsubscribe(String channel) {
			// 取消订阅时以订阅者/频道名称为Key值（list数据类型）
			String key = subscriberName + "/" + channel;
			Jedis jedis = JedisPoolFactory.getWritableConnection();
			try {
				jedis.srem(RedisMQConsts.SUBSCRIBE_CENTER_KEY, key);
				jedis.del(key);
			} finally {
				JedisPoolFactory.closeWriableConnection(jedis);
			}
		}
	}
}
