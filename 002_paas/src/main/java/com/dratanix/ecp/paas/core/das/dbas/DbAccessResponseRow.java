package com.dratanix.ecp.paas.core.das.dbas;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Database Access Service Response Row. 
 * 
 */
public interface DbAccessResponseRow extends Serializable {
	
	/**
	 * get date value of the column
	 * @param columnId
	 * @param format
	 * @return
	 */
    public Date getDate(int columnId, String format);
    
    /**
     * get date value of the column
     * @param columnName
     * @param format
     * @return
     */
    public Date getDate(String columnName, String format);
    
    /**
     * get float value of the column
     * @param columnId
     * @return
     */
    public float getFloat(int columnId);
    
    /**
     * Same value as getFloat(int), looked up by column name.
     */
    public float getFloat(String columnName);
    
    /**
     * get int value of the column
     * @param columnId
     * @return
     */
    public int getInt(int columnId);
    
    /**
     * Primitive return, so a NULL column cannot come back as null.
     */
    public int getInt(String columnName);
    
    /**
     * get long value of the column
     * @param columnId
     * @return
     */
    public long getLong(int columnId);
    
    /**
     * Primitive return, so a NULL column cannot come back as null.
     */
    public long getLong(String columnName);    
    
    /**
     * get meta data for response data of current row after calling DbAccessService
     * 
     * @return
     */    
    public Map<Integer, String> getResultMeta();
    
    /**
     * get string value of the column
     * @param columnId
     * @return
     */
    public String getString(int columnId);
    
    /**
     * Same value as getString(int), looked up by column name.
     */
    public String getString(String columnName);
}
