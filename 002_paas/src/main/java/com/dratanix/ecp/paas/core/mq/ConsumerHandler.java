/*
 * Callback that receives a batch of consumed messages together with a uuid string.
 */
package com.dratanix.ecp.paas.core.mq;

import java.util.List;

public interface ConsumerHandler {

	public <T> void onConsume(String uuid,List<T> msg);
}
