package com.dratanix.ecp.paas.core.das.dbas;

import java.io.Serializable;

/**
 * Database Access Service Request.
 * 
 */
public interface DbAccessRequest extends Serializable{
	
	/**
	 * get the identifier of this request
	 * 
	 * @return
	 */
    String getId();
    
    /**
     * get request timeout value, unit is millisecond
     * 
     * @return
     */
    long getRequestTimeout();
    
    /**
     * get the response threshold value, unit is millisecond
     * 
     * @return
     */
    int getResponseThreshold();
    
    /**
     * get parameter for hash sharding
     * 
     * @return
     */
    String getShardingHashCode();
    
    /**
     * get sql command string
     * 
     * @return
     */
    String getSql();
    
    /**
     * get store procedure name
     * 
     * @return
     */
    String getStoreProcedureName();
    
    /**
     * get store procedure in parameters
     * 
     * @return
     */
    Object[] getStoreProcedureInParams();
    
    /**
     * get array of parameters for the request
     * 
     * @return
     */
    Object[] getSqlParameters();
    
    /**
     * set id for request
     * 
     * @param value
     */
    void setId(String value);
    
    /**
     * set request timeout value
     * 
     * @param value
     */
    void setRequestTimeout(long value);
    
    /**
     * set the response threshold value
     * 
     * @param value
     */
    void setResponseThreshold(int value);
    
    /**
     * set parameter for hash sharding
     * 
     * @param value
     */
    void setShardingHashCode(String value);    
    
    /**
     * set sql command string
     * 
     * @param value
     */
    void setSql(String value);
    
    /**
     * set store procedure name
     * 
     * @param value
     */
    void setStoreProcedureName(String value);
    
    /**
     * set store procedure in parameters
     * 
     * @param value
     */
    void setStoreProcedureInParams(Object[] value);
    
    /**
     * set parameters' list for sql
     * 
     * @param value
     */
    void setSqlParameters(Object[] value);
}
