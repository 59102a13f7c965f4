/*
 * Callback that receives one message string along with a resource id.
 */
package com.dratanix.ecp.paas.core.mq.redis;

public interface SubscribeHandler {
	
	/** 消息接受 **/
	public void receiveMessage(String rscId,String message);
}
