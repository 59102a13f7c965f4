/*
 * Declares subscribing to and unsubscribing from channels matched by a pattern string.
 */
package com.dratanix.ecp.paas.core.mq.redis;

public interface ISubscriber {
	
	public void subscribe(String channelPatterns);
	
	public void unSubscribe(String channelPatterns);
}
