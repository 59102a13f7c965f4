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
	public void subscribe(final String channel) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				jedis = JedisPoolFactory.getWritableConnection();
				channelSet.add(channel);
				jedis.subscribe(listener, channel);
				JedisPoolFactory.closeWriableConnection(jedis);
			}
		});
		t.start();
	}
	
	
	@Override
	public void unSubscribe(String channel){
		listener.unsubscribe(channel);
	}
}
