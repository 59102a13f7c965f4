/*
 * Declares the bean- and map-based database operations used by callers: insert, delete, update and
 * several query shapes, plus transaction and paging helpers. Most operations come as overloads
 * that progressively add an Object[] parameter array, a shardingFactor string, or a returnSize
 * with a Comparator over row maps. Bean methods take a Class describing the result type, while
 * list and map methods return raw rows as Map<String, ?>. procTransaction consumes a DbTransBuffer
 * whose queued entries are built with that class's append methods.
 */
package com.dratanix.ecp.paas.core.das.dbas;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface DbAccessHelper {
    /**
     * Insert overloads report success as a boolean, whereas delete and update return an int.
     */
    public boolean insert(Object obj);
    
    public boolean insert(Object obj, String shardingFactor);
    
    public boolean insert(String tableName, Map<String, Object> valueMap, String shardingFactor);
    
    public int delete(Object obj);
    
    public int delete(Object obj, String shardingFactor);
    
    /**
     * Table-based delete identifies rows by a column map instead of an annotated object.
     */
    public int delete(String tableName, Map<String, Object> whereMap);
    
    public int delete(String tableName, Map<String, Object> whereMap, String shardingFactor);

    /**
     * Only the bean class is given here, so the query comes from the class itself rather than from
     * caller SQL; getSelectSql exposes a select string for a class.
     */
    public List<?> queryForBeans(Class beanClass);
    
    public List<?> queryForBeans(String sql, Class beanClass);
    
    /**
     * The comparator is typed over Map<String, Object>, so it compares raw row maps rather than
     * the resulting beans.
     */
    public List<?> queryForBeans(String sql, Class beanClass, int returnSize, Comparator<Map<String, Object>> comparator);
    
    public List<?> queryForBeans(String sql, String shardingFactor, Class beanClass);
    
    public List<?> queryForBeans(String sql, Object[] params, Class beanClass);
    
    public List<?> queryForBeans(String sql, Object[] params, Class beanClass, int returnSize, Comparator<Map<String, Object>> comparator);
    
    public List<?> queryForBeans(String sql, Object[] params, String shardingFactor, Class beanClass);
    
    /**
     * The return type T is chosen by the caller and is not tied to the raw Class argument by the
     * compiler.
     */
    public <T> T queryForBean(String sql, Class beanClass);
    
    public <T> T queryForBean(String sql, String shardingFactor, Class beanClass);
    
    public <T> T queryForBean(String sql, Object[] params, Class beanClass);
    
    public <T> T queryForBean(String sql, Object[] params, String shardingFactor, Class beanClass);
    
    /**
     * Looks up a single bean by a Long id instead of by SQL.
     */
    public <T> T queryForBean(Long id, Class beanClass);
    
    public List<Map<String, ?>> queryForList(String sql);
    
    public List<Map<String, ?>> queryForList(String sql, int returnSize, Comparator<Map<String, Object>> comparator);
    
    public List<Map<String, ?>> queryForList(String sql, String shardingFactor);
    
    public List<Map<String, ?>> queryForList(String sql, Object[] params);
    
    public List<Map<String, ?>> queryForList(String sql, Object[] params, int returnSize, Comparator<Map<String, Object>> comparator);
    
    public List<Map<String, ?>> queryForList(String sql, Object[] params, String shardingFactor);
    
    public Map<String, ?> queryForMap(String sql);
    
    public Map<String, ?> queryForMap(String sql, String shardingFactor);
    
    public Map<String, ?> queryForMap(String sql, Object[] params);
    
    public Map<String, ?> queryForMap(String sql, Object[] params, String shardingFactor);
    
    /**
     * The page argument is typed only as Object, so its expected shape is not fixed by this
     * interface.
     */
    public Object queryForPageBeans(String sql, Object page);
    
    public Object queryForPageBeans(String sql, Class beanClass, Object page);
    
    public List<Map<String, ?>> queryForPageLists(String sql, Object page);
        
    public int update(Object updObj);
    
    public int update(Object updObj, String shardingFactor);
    
    public int update(String tableName, Map<String, Object> setMap, Map<String, Object> whereMap);
    
    public int update(String tableName, Map<String, Object> setMap, Map<String, Object> whereMap, String shardingFactor);
    
    /**
     * The setObj and whereObj pair matches what DbTransBuffer.appendUpdate records for an UPDATE
     * entry.
     */
    public int update(Class beanClass, Object setObj, Object whereObj);
    
    /**
     * The buffer's getBuffer list holds the queued INSERT, UPDATE, DELETE or raw-SQL entries in
     * append order; isAutoCommit is passed alongside them.
     */
    public boolean procTransaction(DbTransBuffer dbTransBuffer, boolean isAutoCommit);
    
    public String getSelectSql(Class beanClass);
    
    /**
     * query for pagination 
     * 
     * @param beanClass 
     * @param startIndex 
     * @param pageSize 
     * @param whereSqlParam
     * 		: LinkedHashMap(column name, LinkedHashMap(value, user determines expression type such as LIKE, NOT ...))
     * @param orderByParam
     * 		: LinkedHashMap(column name, order by type, such as DESC/ASC ... ) 
     * @return
     */
    public List<?> queryForListbyPage(Class beanClass, int startIndex, int pageSize, LinkedHashMap<String, Map<String, Object>> whereSqlParam, 
    		LinkedHashMap<String, String> orderByParam);
    
    /**
     * get count for query
     * 
     * @param beanClass 
     * @param whereSqlParam
     * 		: LinkedHashMap(column name, LinkedHashMap(value, user determines expression type such as LIKE, NOT ...))
     * @return
     */
    public Long getCountQuery(Class beanClass, LinkedHashMap<String, Map<String, Object>> whereSqlParam);
}
