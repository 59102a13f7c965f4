package com.dratanix.ecp.paas.impl.support;

/**
 * An entity that carries a resource id and can update itself; what update returns is left to
 * implementers.
 */
public interface Updatable {
	
	
	/**
	 * 实体更新
	 * @return
	 */
	public Object update();
	
	/**
	 * setResourceId(资源Id)
	 * @param resourceId
	 */
	public void setResourceId(String resourceId);
	
	
	/**
	 * getResourceId(获取资源Id)
	 * @return
	 */
	public String getResourceId();
}
