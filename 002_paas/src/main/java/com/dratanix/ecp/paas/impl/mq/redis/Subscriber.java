/*
 * Owns at most one blocking Redis subscribe connection, run on its own thread, and adds later
 * channels to it through the shared listener. The field holding that connection is guarded by this
 * object's monitor and is cleared when the subscribe loop ends.
 */
package com.dratanix.ecp.paas.impl.mq.redis;

import com.dratanix.ecp.paas.core.mq.redis.ISubscriber;
import com.dratanix.ecp.paas.core.mq.redis.SubscribeHandler;

import java.util.HashSet;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class Subscriber implements ISubscriber {

	private Jedis jedis;
	private String name;
	private Set<String> channelSet = new HashSet<String>();
	private PubSubListener listener = null;
	private SubscribeHandler callbackHandler = null;

	public Subscriber(String name, SubscribeHandler callbackHandler) {
		this.name = name;
		this.callbackHandler = callbackHandler;
		listener = new PubSubListener(this.name);
		listener.setSubscribeHander(this.callbackHandler);
	}
	
	public void setCallbackHandler(SubscribeHandler callbackHandler){
		this.callbackHandler = callbackHandler;
		listener.setSubscribeHander(this.callbackHandler);
	}

	@Override
	public synchronized void subscribe(final String channel) {
		channelSet.add(channel);
		// 已有订阅连接: 待其订阅生效后, 在该连接上追加订阅频道
		while (jedis != null && !listener.isSubscribed()) {
			try {
				wait(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
		if (jedis != null) {
			listener.subscribe(channel);
			return;
		}
		// conn blocks in subscribe until all channels are unsubscribed, and the finally block then
		// clears the field so the next call opens a fresh connection.
		final Jedis conn = jedis = JedisPoolFactory.getWritableConnection();
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					conn.subscribe(listener, channel);
				} finally {
					synchronized (Subscriber.this) {
						jedis = null;
						JedisPoolFactory.closeWriableConnection(conn);
					}
				}
			}
		});
		t.start();
	}
	
	
	@Override
	public void unSubscribe(String channel){
		listener.unsubscribe(channel);
	}
}
