package com.dratanix.ecp.paas.core.das.dbas;

import com.dratanix.ecp.commons.helper.BaseRuntimeException;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Database Access Service Response.
 * 
 */
public interface DbAccessResponse extends Serializable {
    /**
     * get affected rows after executed update
     * 
     * @return total affected rows, -1 means failed execute
     */
    public int affectedRows();
    
    /**
     * get elapsed time for the task
     * 
     * @return unit in millisecond
     */
    public long elapsedTime();
    
    /**
     * get total executed time for the response task.
     * 
     * @return elapsed time in millisecond
     */
    public long executedTime();
    
    /**
     * get exception on DbAccessService
     * 
     * @return null for no exception, and other value represents the system exception encountered
     */
    public BaseRuntimeException getException();
    
    /**
     * get auto generated keys for insert operation
     * 
     * @return null when execute an update without insert sql
     */
    public Object getGeneratedKey();    
    
    /**
     * get reponse request id
     * 
     * @return null for unknown request
     */
    public String getReqId();

    /**
     * get response data after calling DbAccessService<br/>
     * sql: [], store procedure: [[], [], ...]
     * 
     * @return
     */
    public List<Map<String, ?>> getResultData();
    
    /**
     * get response data after calling DbAccessService
     * 
     * @param resultSetNo
     * @return
     */
    public List<Map<String, ?>> getResultData(int resultSetNo);
    
    /**
     * get response data after calling DbAccessService
     * 
     * @return
     */
    public List<List<Map<String, ?>>> getResultDataAll();
    
    /**
     * get meta data for response data after calling DbAccessService
     * 
     * @return
     */    
    public Map<Integer, String> getResultMeta();

    /**
     * get meta/type data for response data after calling DbAccessService
     * 
     * @return
     */  
    public Map<Integer, String> getResultMetaType();
    
    /**
     * get service uses for model initialized context a Internet request.
     * 
     * @return total service used time in millisecond. -1 means failed
     */
    public long initializedContextTime();
    
    /**
     * is the query task completed successfully ?
     * 
     * @return
     */
    public boolean isSuccess();
    
    /**
     * Gives row-wise access through DbAccessResponseRow, with typed getters by column index or
     * name. Check isSuccess or getException first: a failed execution reports -1 affected rows and
     * carries its exception. For stored procedures, which return several result sets, this
     * interface does not say which set is iterated; use getResultData(int) when that matters.
     */
    public Iterator<DbAccessResponseRow> iterator();
}
