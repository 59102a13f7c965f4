/*
 * Holds the Redis key of the set that registers subscriber/channel pairs.
 */
package com.dratanix.ecp.paas.impl.mq.redis;

public class RedisMQConsts {
	
	// 订阅者列表集合
	public static final String SUBSCRIBE_CENTER_KEY = "subscribe-center";

}
