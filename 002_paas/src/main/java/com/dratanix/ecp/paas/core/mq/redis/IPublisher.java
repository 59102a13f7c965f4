/*
 * Declares publishing string or typed messages on a named channel, and closing the client
 * connection per channel.
 */
package com.dratanix.ecp.paas.core.mq.redis;

public interface IPublisher  {

	public void publish(String channel, String message);
	

	public <T> void publish(String channel,T message);	
	
	/** 关闭客户端连接 **/
	public void close(String channel);
}
