package com.dratanix.ecp.paas.core.das.dbas;

import java.util.List;
import java.util.Map;

/**
 * Database Access Service.
 * 
 */
public interface DbAccessService {
    
    /**
     * create an empty request for use.
     * 
     * @return
     */
    public DbAccessRequest createRequest();
    
    /**
     * execute database query. Note, don't execute update/insert command with this method<br/>
     * 
     * @param req 
     * @return always return, will not return null<br/>
     * @throws RuntimeException when there is a critical failure want to stop operations.
     */
    public DbAccessResponse executeQuery(DbAccessRequest req);
    
    /**
     * execute database query with request by server side<br/>
     * 
     * @param sql 
     * @return always return, will not return null<br/>
     * @throws RuntimeException when there is a critical failure want to stop operations.
     */
    public DbAccessResponse executeQuery(String sql);
    
    /**
     * execute database query with request by server side<br/>
     * 
     * @param sql 
     * @param shardingFactor 
     * @return always return, will not return null<br/>
     * @throws RuntimeException when there is a critical failure want to stop operations.
     */
    public DbAccessResponse executeQuery(String sql, String shardingFactor);
    
    /**
     * execute batch database queries. Note, don't execute update/insert command with this method<br/>
     * 
     * @param reqs key is request id
     * @return key is request id, may not contain all results<br/>
     * @throws RuntimeException when there is a critical failure want to stop operations.
     */
    public Map<String, DbAccessResponse> executeQueryBatch(Map<String, DbAccessRequest> reqs);

    /**
     * execute database update(insert/update/delete). Note, don't execute select command with this method<br/>
     * 
     * @param req 
     * @return always return, will not return null<br/>
     * @throws RuntimeException when there is a critical failure want to stop operations.
     */    
    public DbAccessResponse executeUpdate(DbAccessRequest req);
    
    /**
     * execute database update(insert/update/delete) with request by server side<br/>
     * 
     * @param sql 
     * @return always return, will not return null<br/>
     * @throws RuntimeException when there is a critical failure want to stop operations.
     */
    public DbAccessResponse executeUpdate(String sql);
    
    /**
     * execute database update(insert/update/delete) with request by server side<br/>
     * 
     * @param sql 
     * @param shardingFactor
     * @return always return, will not return null<br/>
     * @throws RuntimeException when there is a critical failure want to stop operations.
     */
    public DbAccessResponse executeUpdate(String sql, String shardingFactor);
    
    /**
     * execute batch database updates(insert/update/delete). Note, don't execute select command with this method<br/>
     * 
     * @param reqs key is request id
     * @param areMultiOperations the sign that represents each execution sql in the request map is relation, if it is, then will perform the transaction processing
     * @return always return, key is request id<br/>
     * @throws RuntimeException when there is a critical failure want to stop operations.
     */
    public Map<String, DbAccessResponse> executeUpdateBatch(Map<String, DbAccessRequest> reqs, boolean areMultiOperations);
    
    /**
     * execute insert multiple records to a table related sub collection(1:n).<br/>
     * 
     * @param primarySql 
     * @param subSql
     * @param shardingFactor
     * @return always return, will not return null<br/>
     * @throws RuntimeException when there is a critical failure want to stop operations.
     */
    public DbAccessResponse executePriSubInsert(String primarySql, List<String> subSql, String shardingFactor);
    
    /**
     * execute database query asynchronously<br/>
     * 
     * @param req 
     * @param handler
     */
    public void submitQuery(DbAccessRequest req, DbAccessResponseHandler handler);
   
    /**
     * execute database query with request by server side asynchronously<br/>
     * 
     * @param sql 
     * @param handler
     */
    public void submitQuery(String sql, DbAccessResponseHandler handler);
    
    /**
     * execute database query with request by server side asynchronously<br/>
     * 
     * @param sql 
     * @param shardingFactor 
     * @param handler
     */
    public void submitQuery(String sql, String shardingFactor, DbAccessResponseHandler handler);
    
    /**
     * execute batch database queries asynchronously<br/>
     * 
     * @param reqsWithHandlers key is request
     */
    public void submitQueryBatch(Map<DbAccessRequest, DbAccessResponseHandler> reqsWithHandlers);

    /**
     * execute database update(insert/update/delete) asynchronously<br/>
     * 
     * @param req 
     * @param handler
     */
    public void submitUpdate(DbAccessRequest req, DbAccessResponseHandler handler);
    
    /**
     * execute database update(insert/update/delete) with request by server side asynchronously<br/>
     * 
     * @param sql 
     * @param handler
     */    
    public void submitUpdate(String sql, DbAccessResponseHandler handler);
    
    /**
     * execute database update(insert/update/delete) with request by server side asynchronously<br/>
     * 
     * @param sql 
     * @param shardingFactor 
     * @param handler
     */    
    public void submitUpdate(String sql, String shardingFactor, DbAccessResponseHandler handler);
    
    /**
     * execute batch database updates asynchronously<br/>
     * 
     * @param reqsWithHandlers key is request
     * @param areMultiOperations
     */
    public void submitUpdateBatch(Map<DbAccessRequest, DbAccessResponseHandler> reqsWithHandlers, boolean areMultiOperations);    
       
    /**
     * params are the stored procedure's input values, in the procedure's parameter order. Its
     * result sets come back one list per set, through getResultData(int) or getResultDataAll.
     */
    public DbAccessResponse callStoreProcedure(String storeProcedureName, Object[] params);
    /**
     * The request carries both the SQL and its parameters, set through setSql and
     * setSqlParameters. Like executeQuery, this is meant for reads, not updates.
     */
    public DbAccessResponse executePreparedQuery(DbAccessRequest req);
    /**
     * params are positional. Their order and count must match the placeholders in sql, or binding
     * fails.
     */
    public DbAccessResponse executePreparedQuery(String sql, Object[] params);
    /**
     * shardingFactor picks the shard as in executeQuery(sql, shardingFactor). The same positional
     * rule applies to params.
     */
    public DbAccessResponse executePreparedQuery(String sql, Object[] params, String shardingFactor);    
    /**
     * Returns without waiting for the result. It arrives through handler.handle, so nothing about
     * the query can be assumed done when this call returns.
     */
    public void submitPreparedQuery(String sql, Object[] params, DbAccessResponseHandler handler);
    /**
     * Asynchronous like submitPreparedQuery(sql, params, handler), with shardingFactor choosing
     * the shard.
     */
    public void submitPreparedQuery(String sql, Object[] params, String shardingFactor, DbAccessResponseHandler handler);
}
