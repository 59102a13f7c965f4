/*
 * Declares how a node hands out one writable service or one readable service.
 */
package com.dratanix.ecp.paas.core.locate;

public interface Node<T> {

	/** 获得可写服务 **/
	public T selectWritableService();
	
	/** 选择一个可读的服务 **/
	public T selectReadableService();
}
