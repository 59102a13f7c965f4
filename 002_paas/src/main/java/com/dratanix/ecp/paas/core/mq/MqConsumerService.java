package com.dratanix.ecp.paas.core.mq;

public interface MqConsumerService {
	
	public <T> void consumeBroadcast(String rscId,String exchange, String bindingKey, Class<T> msgType, ConsumerHandler messageHandler);
	
	
	public <T> void consumeDirect(String rscId,String exchange, String queue, Class<T> msgType, ConsumerHandler messageHandler);


}
