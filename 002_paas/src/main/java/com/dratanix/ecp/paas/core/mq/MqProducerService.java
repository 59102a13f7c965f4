/*
 * Declares sending one message or a list of messages to an exchange and queue by route key, and
 * broadcasting them to a whole exchange.
 */
package com.dratanix.ecp.paas.core.mq;

import java.util.List;

public interface MqProducerService {
	
	public <T> void sendMessage(String exchange,String queue, String routeKey, T msg);
	
	public <T> void sendMessage(String exchange,String queue, String routeKey, List<T> msg);

	public <T> void BroadcastMessage(String exchange, T msg);
	
	public <T> void BroadcastMessage(String exchange, List<T> msg);
}
