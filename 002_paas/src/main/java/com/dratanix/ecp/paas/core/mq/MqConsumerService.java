/*
 * Declares two ways to consume typed messages from an exchange and queue by binding key, passing
 * each batch to a handler.
 */
package com.dratanix.ecp.paas.core.mq;

public interface MqConsumerService {
	
	public <T> void consumeBroadcast(String exchange,String queue, String bindingKey, Class<T> msgType, ConsumerHandler messageHandler);
	
	
	public <T> void consumeDirect(String exchange,String queue, String bindingKey, Class<T> msgType, ConsumerHandler messageHandler);


}
