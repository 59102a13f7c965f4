/*
 * Keeps named subscribers in a static map so that each name maps to one Subscriber instance.
 */
package com.dratanix.ecp.paas.impl.mq.redis;

import com.dratanix.ecp.paas.core.mq.redis.ISubscriber;
import com.dratanix.ecp.paas.core.mq.redis.SubscribeHandler;

import java.util.HashMap;
import java.util.Map;

public class SubscriberManager {

	static Map<String, ISubscriber> subscriberPool = new HashMap<String, ISubscriber>();

	/**
	 * 注册一个订阅者
	 * @param name 订阅者名称
	 * @param callbackHandler 订阅消息处理器
	 * @return
	 */
	public static ISubscriber registerSubscriber(String name, SubscribeHandler callbackHandler) {
		// Registering under an existing name returns the stored subscriber and ignores the new
		// handler.
		ISubscriber subscriber = subscriberPool.get(name);
		if (!subscriberPool.containsKey(name)) {
			System.out.println("创建了一个订阅者 [" + name + "]");
			subscriber = new Subscriber(name, callbackHandler);
			subscriberPool.put(name, subscriber);
		}
		return subscriber;
	}
	
	/**
	 * 获取订阅者
	 * @param name 订阅者名称
	 * @return
	 */
	public static ISubscriber getSubscriber(String name) {
		if(subscriberPool.containsKey(name)){
			return subscriberPool.get(name);
		}
		return null;
	}
	
	/**
	 * 销毁订阅者
	 * @param name
	 */
	public static void destroySubscriber(String name){
		// Only the map entry is dropped; the subscriber's channels and connection are left as they
		// are.
		if(subscriberPool.containsKey(name)){
			subscriberPool.remove(name);
		}
	}
}
