/*
 * Declares a locator that maps a key to a node through a settable hash algorithm, over a
 * replaceable map of nodes keyed by long values.
 */
package com.dratanix.ecp.paas.core.locate;

import java.util.Map;

public interface NodeLocator {
	
	/** 根据硬散列算法获取key所在的节点 **/
	public Node locate(String key);
	
	/** 获得当前管理的硬散列算法 **/
	public HashAlgorithm getHashAlgorithm();
	
	/** 设置硬散列算法 **/
	public void setHashAlgorithm(HashAlgorithm hashAlgorithm);
	
	/** 获得所有的节点 **/
	public Map<Long,Node> getNodes();
	
	/** 更新节点 **/
	public void setNodes(Map<Long,Node> nodes);
}
