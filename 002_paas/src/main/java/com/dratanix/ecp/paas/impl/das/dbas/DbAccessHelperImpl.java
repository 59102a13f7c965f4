/*
 * Maps annotated entity classes to database tables: entity objects or plain maps are turned into
 * SQL that is sent through a DbAccessService, and result rows are turned back into entity objects.
 * The nested metadata class reads the DbEntity, DbColumn and DbKey annotations of a class once,
 * stores the result in a shared concurrent cache, and then supplies the table name, column values,
 * key values and row-to-bean copying to every method here. The insert, update, delete and query
 * methods build SQL with SqlUtil and call the service, optionally with a sharding hash code. Most
 * of them rethrow any exception carried in the response and otherwise read its success flag,
 * affected row count or result data. Paging methods call a stored procedure and write totals and
 * content back into a page model by reflection, and buffered writes go through one batch call. The
 * service must be set through a constructor or the setter before any method that talks to the
 * database is used.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import com.dratanix.ecp.commons.helper.Errors;
import com.dratanix.ecp.commons.utils.HashUtil;
import com.dratanix.ecp.commons.utils.LogUtils;
import com.dratanix.ecp.commons.utils.SqlUtil;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessHelper;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessRequest;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessResponse;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessService;
import com.dratanix.ecp.paas.core.das.dbas.DbColumn;
import com.dratanix.ecp.paas.core.das.dbas.DbEntity;
import com.dratanix.ecp.paas.core.das.dbas.DbKey;
import com.dratanix.ecp.paas.core.das.dbas.DbTransBuffer;
import com.dratanix.ecp.paas.impl.ServiceFactory;
import com.dratanix.ecp.paas.impl.support.ReflectEntityUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * dbas帮助类
 */
public final class DbAccessHelperImpl implements DbAccessHelper {

    /**
     * 服务作用 : Object Relateion Mapping 元数据对象
     * 
     */
    private static class ORMappingMeta {

        /** Map<Class, ORMappingMeta>，类元数据hashmap,避免重复解析 */
        private static Map<Class, ORMappingMeta> clazz2meta = new ConcurrentHashMap<Class, ORMappingMeta>(1000);

        /**
         * 取得实体Object Relateion Mapping元数据
         * 
         * @param clazz 实体类
         * @return 元数据
         */
        static ORMappingMeta getMeta(final Class clazz) {
            // Reads the cache without locking first. On a miss it takes the class-wide lock and
            // calls loadMeta, which checks the cache again, so two threads that miss on the same
            // class still store the same instance.
            ORMappingMeta m = clazz2meta.get(clazz);
            if (m == null) {
                // The lock is on ORMappingMeta.class, so loading is serialized across all entity
                // classes, not per class.
                synchronized (ORMappingMeta.class) {
                    m = loadMeta(clazz);
                    // ConcurrentHashMap does not accept null values, so a class without DbEntity
                    // is never cached and is scanned again on every call, each time yielding null.
                    if (m != null)
                        clazz2meta.put(clazz, m);
                }
            }
            return m;
        }

        /**
         * 加载元数据
         * 
         * @param clazz 实体类
         * @return 元数据
         */
        private static ORMappingMeta loadMeta(final Class clazz) {
            // This second lookup runs inside the lock: if another thread finished loading while
            // this one waited, the cached instance is returned and the fields are not parsed
            // again.
            ORMappingMeta meta = clazz2meta.get(clazz);
            // Only classes carrying DbEntity get metadata. For any other class meta stays null,
            // which tells change2Beans and getSelectSql to use their fallback paths.
            DbEntity entity = (DbEntity) clazz.getAnnotation(DbEntity.class);
            if (meta == null && entity != null) {
                meta = new ORMappingMeta();
                meta.tableName = entity.name();
                // getDeclaredFields returns only fields declared on this class itself, so DbColumn
                // fields inherited from a superclass are not mapped.
                Field[] fields = clazz.getDeclaredFields();
                for (Field field : fields) {
                    DbColumn col = field.getAnnotation(DbColumn.class);
                    if (col == null)
                        continue;
                    try {
                        // The two maps use different keys. name2column goes from field name to
                        // column name, while column2pd is keyed by column name. For example, field
                        // userId with column name user_id gives name2column {userId→user_id} and
                        // column2pd {user_id→descriptor}.
                        meta.name2column.put(field.getName(), col.name());
                        // The PropertyDescriptor constructor throws IntrospectionException when
                        // the class lacks a standard getter and setter for the field, so every
                        // DbColumn field needs both accessors.
                        PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
                        pd.getWriteMethod().setAccessible(true);
                        pd.getReadMethod().setAccessible(true);
                        meta.column2pd.put(col.name(), pd);
                        // keys stores field names, not column names. getKeys translates them
                        // through name2column.
                        if (field.isAnnotationPresent(DbKey.class))
                            meta.keys.add(field.getName());
                    } catch (Exception ex) {
                        // Any failure while reading one field aborts loading as a whole, so no
                        // partial metadata reaches the cache.
                        LogUtils.error(ex.getMessage(), Errors.E715);
                        throw Errors.clone(Errors.E715, ex);
                    }
                }
            }
            return meta;
        }

        /**
         * 名称列
         * <table>
         * <thead>
         * <tr>
         * <th>名称</th>
         * <th>KEY</th>
         * </tr>
         * </thead>
         * <tbody>
         * <tr>
         * <td>name2column</td>
         * <td>String 属性名称</td>
         * </tr>
         * <tr>
         * <td>Value</td>
         * <td>String 字段名称</td>
         * </tr>
         * </tbody>
         * </table>
         */
        private Map<String, String> name2column = new HashMap<String, String>();

        /**
         * 列属性
         * <table>
         * <thead>
         * <tr>
         * <th>名称</th>
         * <th>KEY</th>
         * </tr>
         * </thead>
         * <tbody>
         * <tr>
         * <td>column2pd</td>
         * <td>String 字段名称</td>
         * </tr>
         * <tr>
         * <td>Value</td>
         * <td>PropertyDescriptor 列的属性描述</td>
         * </tr>
         * </tbody>
         * </table>
         */
        private Map<String, PropertyDescriptor> column2pd = new HashMap<String, PropertyDescriptor>();

        /** Set<String> 主键属性名称列表 */
        private Set<String> keys = new HashSet<String>();

        /** String 表名 */
        private String tableName;

        /**
         * 取列对应值集合
         * <table>
         * <thead>
         * <tr>
         * <th>名称</th>
         * <th>KEY</th>
         * </tr>
         * </thead>
         * <tbody>
         * <tr>
         * <td>column</td>
         * <td>String 字段名称</td>
         * </tr>
         * <tr>
         * <td>Value</td>
         * <td>Object 字段值</td>
         * </tr>
         * </tbody>
         * </table>
         * 
         * @param bean 数据对象
         * @return 列值集合
         */
        Map<String, Object> getColumns(Object bean) {
            // Builds a map from column name to value by calling each mapped getter. Null values
            // are left out, so an unset id is missing from insert SQL and from WHERE maps built
            // here. A bean with id=7 and name null yields {id_col:7}. The HashMap gives no column
            // order.
            Map<String, Object> cols = new HashMap<String, Object>();
            for (String k : this.column2pd.keySet()) {
                PropertyDescriptor pd = column2pd.get(k);
                try {
                    // The getter was made accessible in loadMeta, so this invoke also works on
                    // getters that are not public.
                    Object v = pd.getReadMethod().invoke(bean);
                    // Object类型值为空不处理
                    if (v == null)
                        continue;
                    cols.put(k, v);
                } catch (Exception ex) {
                    // A getter failure is wrapped as E716, and no partial map is returned.
                    LogUtils.error("", Errors.E716);
                    throw Errors.clone(Errors.E716, ex);
                }
            }
            return cols;
        }

        /**
         * 取列名集合
         * 
         * @return column名称列表
         */
        Set<String> getColumnNames() {
            // keySet is a live view of column2pd backed by the cached metadata, not a copy. Its
            // order is the HashMap's iteration order.
            return this.column2pd.keySet();
        }

        /**
         * 取主键值
         * <table>
         * <thead>
         * <tr>
         * <th>名称</th>
         * <th>KEY</th>
         * </tr>
         * </thead>
         * <tbody>
         * <tr>
         * <td>column</td>
         * <td>String 字段名称</td>
         * </tr>
         * <tr>
         * <td>Value</td>
         * <td>Object Pk值</td>
         * </tr>
         * </tbody>
         * </table>
         * 
         * @param bean 数据对象
         * @return Pk值集合
         */
        Map<String, Object> getKeys(Object bean) {
            // Unlike getColumns, this keeps key columns whose value is null. A bean with an unset
            // key field yields {id_col:null}, which delete(bean, code) and the update methods then
            // use as the WHERE map.
            Map<String, Object> ks = new HashMap<String, Object>();
            for (String i : this.keys) {
                try {
                    // Translates the stored field name into its column name, so the result is
                    // keyed by column like every other map used in SQL building.
                    String col = this.name2column.get(i);
                    PropertyDescriptor pd = this.column2pd.get(col);
                    Object v = pd.getReadMethod().invoke(bean);
                    ks.put(col, v);
                } catch (Exception ex) {
                    LogUtils.error("", Errors.E716);
                    throw Errors.clone(Errors.E716, ex);
                }
            }
            return ks;
        }

        /**
         * 取表名
         * 
         * @return tableName
         */
        String getTableName() {
            return this.tableName;
        }

        /**
         * 将Map中的值填充到目标对象
         * 
         * @param toBean 目标
         * @param fromMap 来源
         * @return 目标Obejct
         */
        Object pop(Object toBean, Map<String, ?> fromMap) {
            // Copies each non-null value whose map key matches a mapped column name into the bean
            // through its setter. Unknown columns and null values are skipped, so the bean keeps
            // its defaults for those properties.
            Object fv = null;
            PropertyDescriptor pd = null;
            for (Map.Entry<String, ?> e : fromMap.entrySet()) {
                try {
                    fv = e.getValue();
                    if (fv == null)
                        continue;
                    pd = this.column2pd.get(e.getKey());
                    if (pd == null)
                        continue;
                    // Only Long, Integer and Double properties are converted. Values for every
                    // other property type go to the setter unchanged and must already match its
                    // parameter type.
                    Class tc = pd.getPropertyType();
                    // Converts through the string form, so any numeric type with an integral text
                    // works. An Integer 5 becomes 5L. A value whose text is 3.5 would throw
                    // NumberFormatException and surface as E711.
                    if (tc == Long.class)
                        fv = Long.valueOf(fv.toString());
                    else if (tc == Integer.class)
                        if (fv.getClass() == Long.class) {
                            // A Long is narrowed with intValue, which keeps the low 32 bits. For
                            // example, 4294967297L becomes 1.
                            fv = ((Long) fv).intValue();
                        } else
                            fv = Integer.valueOf(fv.toString());
                    else if (tc == Double.class)
                        fv = Double.valueOf(fv.toString());
                    pd.getWriteMethod().invoke(toBean, fv);
                } catch (Exception ex) {
                    // fv and pd are both non-null whenever an exception gets here, because the
                    // null cases continue before any call that can throw. This lets the message
                    // include both types.
                    StringBuilder sb = new StringBuilder();
                    sb.append("映射集合值迁移异常, key:").append(e.getKey());
                    sb.append(", value:").append(fv);
                    sb.append(",fv type:").append(fv.getClass());
                    sb.append(",pd type:").append(pd.getPropertyType());
                    sb.append(",msg:").append(ex.getMessage());
                    String cause = sb.toString();
                    LogUtils.error(cause, Errors.E711);
                    // The composed message, not the original exception, is carried by the cloned
                    // E711 error.
                    throw Errors.clone(Errors.E711, cause);
                }
            }
            return toBean;
        }

        /**
         * Creates a new instance of ORMappingMeta.
         * 
         */
        private ORMappingMeta() {
            // The constructor is private, so instances come only from loadMeta.
            super();
        }
    }

    /**
     * dbas服务
     */
    private DbAccessService dbas;

    /**
     * Creates a new instance of DbAccessHelperImpl.
     * 
     */
    public DbAccessHelperImpl() {
    }

    /**
     * dbas
     * 
     * @param dba dba
     */
    public DbAccessHelperImpl(final DbAccessService dba) {
        // The service is used as given and is not checked for null.
        this.dbas = dba;
    }

    /**
     * Creates a new instance of DbAccessHelperImpl.
     * 
     * @param serviceFactory serviceFactory
     */
    public DbAccessHelperImpl(ServiceFactory serviceFactory) {
        super();
        // The service is looked up from the factory once, at construction time.
        this.dbas = serviceFactory.getDbAccessService();
    }

    /**
     * 删除数据库数据
     * 
     * @param bean 实体类对象
     * @return 删除记录数
     */
    @Override
    public int delete(final Object bean) {
        // A null bean deletes nothing and returns 0.
        if (bean == null)
            return 0;
        ORMappingMeta meta = ORMappingMeta.getMeta(bean.getClass());
        Map<String, Object> whereMap = new HashMap<String, Object>();
        Map<String, Object> keys = meta.getKeys(bean);
        // After the loop, keyVal holds the value of the key the HashMap happens to visit last;
        // with a single key column, that is the key's value.
        Object keyVal = null;
        for (String k : keys.keySet())
            keyVal = keys.get(k);
        // If the key is set, the delete is by key. Otherwise every non-null column of the bean
        // becomes an equality condition. With id=7 the WHERE map is {id_col:7}. With id null and
        // name "a" it is {name_col:"a"}.
        if (keyVal != null)
            whereMap.putAll(meta.getKeys(bean));
        else
            whereMap.putAll(meta.getColumns(bean));
        // An empty condition map returns 0 without building SQL, so a bean with every field null
        // never produces a delete without conditions.
        if (whereMap.size() == 0)
            return 0;
        String sql = SqlUtil.makeDeleteSql(meta.getTableName(), whereMap);
        DbAccessResponse res = dbas.executeUpdate(sql);
        // An exception carried in the response is logged and rethrown. Otherwise the method
        // returns the affected row count on success and 0 on any other outcome.
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        } else if (res.isSuccess())
            return res.affectedRows();
        return 0;
    }

    /**
     * 删除数据库数据
     * 
     * @param bean 实体类对象
     * @param shardingHashCode 分表标识
     * @return int
     */
    @Override
    public int delete(final Object bean, final String shardingHashCode) {
        // This variant always deletes by key values, including keys that are null, with no
        // fallback to the other columns and no check for an empty map.
        if (bean == null)
            return 0;
        ORMappingMeta meta = ORMappingMeta.getMeta(bean.getClass());
        String sql = SqlUtil.makeDeleteSql(meta.getTableName(), meta.getKeys(bean));
        DbAccessResponse res = dbas.executeUpdate(sql, shardingHashCode);
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        } else if (res.isSuccess())
            return res.affectedRows();
        return 0;
    }

    /**
     * 删除数据库数据
     * 
     * @param tableName 表名
     * @param where 查询条件
     * @return 删除记录数
     */
    @Override
    public int delete(final String tableName, final Map<String, Object> where) {
        // The caller's map is handed straight to SqlUtil as the WHERE clause.
        String sql = SqlUtil.makeDeleteSql(tableName, where);
        DbAccessResponse res = dbas.executeUpdate(sql);
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        } else if (res.isSuccess())
            return res.affectedRows();
        return 0;
    }

    /**
     * 删除数据库数据
     * 
     * @param tableName 表名
     * @param where 查询条件
     * @param shardingHashcode 分表标识
     * @return 删除记录数
     */
    @Override
    public int delete(final String tableName, final Map<String, Object> where, final String shardingHashcode) {
        String sql = SqlUtil.makeDeleteSql(tableName, where);
        DbAccessResponse res = dbas.executeUpdate(sql, shardingHashcode);
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        } else if (res.isSuccess())
            return res.affectedRows();
        return 0;
    }

    /**
     * get
     * 
     * @return dbas
     */
    public DbAccessService getDbAccessService() {
        return this.dbas;
    }

    /**
     * 数据库插入
     * 
     * @param bean 实体
     * @return 插入是否成功
     */
    @Override
    public boolean insert(final Object bean) {
        // A null bean inserts nothing and returns false.
        if (bean == null)
            return false;

        ORMappingMeta meta = ORMappingMeta.getMeta(bean.getClass());

        // 计算数字签名
        Map<String, Object> keys = meta.getKeys(bean);
        // Derives the sharding code from the keys. A single Long or Integer key is used as the
        // number itself. A single key of any other type leaves 0. Zero keys or several keys are
        // hashed together with DJB hashing.
        long hashcode = 0;
        // 直接取主键值取HASH
        if (keys.size() == 1) {
            String k = keys.keySet().iterator().next();
            Object o = keys.get(k);
            if (o instanceof Long)
                hashcode = (Long) o;
            else if (o instanceof Integer)
                hashcode = ((Integer) o).longValue();
        } else
            hashcode = HashUtil.toDJBHash(keys);
        // Passes the absolute value as text. A key of -42 routes with the code "42".
        return insert(bean, Long.toString(Math.abs(hashcode)));
    }

    /**
     * 数据库插入数据
     * 
     * @param bean 实体
     * @param shardingHashcode 分表标识
     * @return 插入是否成功
     */
    @Override
    public boolean insert(final Object bean, final String shardingHashcode) {
        if (bean == null)
            return false;

        ORMappingMeta meta = ORMappingMeta.getMeta(bean.getClass());
        // Only non-null bean properties become inserted columns, so columns that were left null
        // get whatever value the database assigns on its own.
        String sql = SqlUtil.makeInsertSql(meta.getTableName(), meta.getColumns(bean));
        DbAccessResponse res = dbas.executeUpdate(sql, shardingHashcode);
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        } else
            return res.isSuccess();
    }

    /**
     * 数据库插入数据
     * 
     * @param tableName 表名
     * @param columns 待插入字段及值
     * @param shardingHashcode 分表标识
     * @return 是否成功
     */
    @Override
    public boolean insert(final String tableName, final Map<String, Object> columns, final String shardingHashcode) {
        // The columns map is turned into SQL exactly as given. Null values are not filtered out
        // here, unlike the bean-based insert.
        String sql = SqlUtil.makeInsertSql(tableName, columns);
        DbAccessResponse res = dbas.executeUpdate(sql, shardingHashcode);
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        } else
            return res.isSuccess();
    }

    /**
     * Pojo查询
     * 
     * @param sql 查询语句
     * @param clazz 类
     * @return T
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T queryForBean(final String sql, final Class clazz) {
        // Fetches and converts every row, then keeps the first one, or returns null when there are
        // none.
        List<T> rtv = (List<T>) queryForBeans(sql, clazz);
        if (rtv.size() > 0)
            return rtv.get(0);
        else
            return null;
    }

    /**
     * Pojo查询
     * 
     * @param sql 查询语句
     * @param shardingHashcode 分表标识
     * @param clazz 类
     * @return T
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T queryForBean(final String sql, final String shardingHashcode, final Class clazz) {
        List<T> rows = (List<T>) queryForBeans(sql, shardingHashcode, clazz);
        if (rows.size() > 0)
            return rows.get(0);
        else
            return null;
    }

    /**
     * 查询实体集合类List<Pojo>
     * 
     * @param sql 查询语句
     * @param clazz 类
     * @return List
     */
    @Override
    public List<?> queryForBeans(final String sql, final Class clazz) {
        // Integer.MAX_VALUE as the size means no truncation, and a null comparator means no
        // sorting.
        return queryForBeans(sql, clazz, Integer.MAX_VALUE, null);
    }

    /**
     * 查询实体集合类List<Pojo>
     * 
     * @param sql 查询语句
     * @param clazz 类
     * @param returnSize 返回长度
     * @param cmp 排序规则
     * @return Pojo集合
     */
    @Override
    public List<?> queryForBeans(final String sql, final Class clazz, final int returnSize, final Comparator<Map<String, Object>> cmp) {
        // Sorting and truncation happen on the raw row maps before they are converted to beans.
        List<Map<String, ?>> rows = queryForList(sql, returnSize, cmp);
        return change2Beans(clazz, rows);
    }

    /**
     * 查询实体集合类List<Pojo>
     * 
     * @param sql 查询语句
     * @param shardingHashcode 分表标识
     * @param clazz 类
     * @return Pojo集合
     */
    @Override
    public List<?> queryForBeans(final String sql, final String shardingHashcode, final Class clazz) {
        // The sharded path neither sorts nor limits the rows.
        List<Map<String, ?>> rows = queryForList(sql, shardingHashcode);
        return change2Beans(clazz, rows);
    }

    /**
     * 查询实体集合类List<Map<String,?>>
     * 
     * @param sql 查询语句
     * @return Map集合
     */
    @Override
    public List<Map<String, ?>> queryForList(final String sql) {
        return queryForList(sql, Integer.MAX_VALUE, null);
    }

    /**
     * 查询实体集合类List<Map<String,?>>
     * 
     * @param sql 查询语句
     * @param returnSize 返回条数
     * @param cmp 排序规则
     * @return Map集合
     */
    @Override
    public List<Map<String, ?>> queryForList(final String sql, final int returnSize, final Comparator<Map<String, Object>> cmp) {
        // "simple" selects the plain executeQuery call. params is null because none are bound.
        return queryForList(sql, null, returnSize, cmp, "simple");
    }

    /**
     * 查询实体集合类List<Map<String,?>>
     * 
     * @param sql 查询语句
     * @param shardingHashcode 分表标识
     * @return Map集合
     */
    @Override
    public List<Map<String, ?>> queryForList(final String sql, final String shardingHashcode) {
        // Passes "simple", so the sharded executeQuery is used and the null params are ignored.
        return queryForList(sql, null, shardingHashcode, "simple");
    }

    /**
     * 查询实体集合类Map<String,?>
     * 
     * @param sql 查询语句
     * @return Map对象
     */
    @Override
    public Map<String, ?> queryForMap(final String sql) {
        // Only the first row is returned, or null for an empty result.
        List<Map<String, ?>> rows = queryForList(sql);
        if (rows.size() > 0)
            return rows.get(0);
        else
            return null;
    }

    /**
     * 根据sql语句取数据
     * 
     * @param sql 查询语句
     * @param shardingHashcode 分表标识
     * @return Map数据
     */
    @Override
    public Map<String, ?> queryForMap(final String sql, final String shardingHashcode) {
        List<Map<String, ?>> rows = queryForList(sql, shardingHashcode);
        if (rows.size() > 0)
            return rows.get(0);
        else
            return null;
    }

    /**
     * set
     * 
     * @param dbas dbas
     */
    public void setDbAccessService(final DbAccessService dbas) {
        // Replaces the service used by every later call on this instance.
        this.dbas = dbas;
    }

    /**
     * 更新数据库数据
     * 
     * @param bean 实体类对象
     * @return 更新记录数
     */
    @Override
    public int update(final Object bean) {
        // The SET clause takes every non-null column, key columns included, and the WHERE clause
        // takes the keys. A bean {id=7, name="b"} gives SET {id_col:7, name_col:"b"} and WHERE
        // {id_col:7}. The affected row count is returned without consulting isSuccess.
        if (bean == null)
            return 0;
        ORMappingMeta meta = ORMappingMeta.getMeta(bean.getClass());
        String sql = SqlUtil.makeUpdateSql(meta.getTableName(), meta.getColumns(bean), meta.getKeys(bean));
        DbAccessResponse res = dbas.executeUpdate(sql);
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        }
        return res.affectedRows();
    }

    /**
     * 更新数据库数据
     * 
     * @param bean 实体类对象
     * @param shardingHashCode 分表标识
     * @return 更新记录数
     */
    @Override
    public int update(final Object bean, final String shardingHashCode) {
        if (bean == null)
            return 0;
        ORMappingMeta meta = ORMappingMeta.getMeta(bean.getClass());
        String sql = SqlUtil.makeUpdateSql(meta.getTableName(), meta.getColumns(bean), meta.getKeys(bean));
        // Same SQL as update(bean), but run through the sharded executeUpdate with the caller's
        // code.
        DbAccessResponse res = dbas.executeUpdate(sql, shardingHashCode);
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        }
        return res.affectedRows();
    }

    /**
     * 更新数据库数据
     * 
     * @param tableName 表名
     * @param set 更新值字段
     * @param where 查询条件
     * @return 更新记录数
     */
    @Override
    public int update(final String tableName, final Map<String, Object> set, final Map<String, Object> where) {
        // Both maps go to SqlUtil unchanged. The result is the affected row count on success and 0
        // on any other outcome without an exception.
        String sql = SqlUtil.makeUpdateSql(tableName, set, where);
        DbAccessResponse res = dbas.executeUpdate(sql);
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        } else if (res.isSuccess())
            return res.affectedRows();
        return 0;
    }

    /**
     * 更新数据库数据
     * 
     * @param tableName 表名
     * @param set 设置字段及值
     * @param where 条件对象
     * @param shardingHashcode 分表标识
     * @return 更新记录数
     */
    @Override
    public int update(final String tableName, final Map<String, Object> set, final Map<String, Object> where, final String shardingHashcode) {
        String sql = SqlUtil.makeUpdateSql(tableName, set, where);
        DbAccessResponse res = dbas.executeUpdate(sql, shardingHashcode);
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        } else if (res.isSuccess())
            return res.affectedRows();
        return 0;
    }

    /**
     * update
     * 
     * @param clazz 类
     * @param set set
     * @param where where
     * @return int
     */
    @Override
    public int update(final Class clazz, final Object set, final Object where) {
        // The table name comes from clazz's DbEntity annotation, so clazz must carry it. set and
        // where must be instances of annotated entity classes, because getMeta returns null for
        // others. Only their non-null properties become SET values and conditions.
        DbEntity entity = (DbEntity) clazz.getAnnotation(DbEntity.class);
        String tableName = entity.name();
        ORMappingMeta setMeta = ORMappingMeta.getMeta(set.getClass());
        ORMappingMeta whereMmeta = ORMappingMeta.getMeta(where.getClass());
        return update(tableName, setMeta.getColumns(set), whereMmeta.getColumns(where));
    }

    /**
     * Pojo查询
     * 
     * @param sql 查询语句
     * @param params params
     * @param clazz 类
     * @return T
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T queryForBean(final String sql, final Object[] params, final Class clazz) {
        // Delegates to the prepared-statement path, where params are bound to the SQL
        // placeholders.
        List<?> rtv = queryForBeans(sql, params, clazz);
        if (rtv.size() > 0)
            return (T) rtv.get(0);
        else
            return null;
    }

    /**
     * 
     * @param sql sql
     * @param params params
     * @param shardingHashcode shardingHashcode
     * @param clazz 类
     * @return T
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T queryForBean(final String sql, final Object[] params, final String shardingHashcode, final Class clazz) {
        List<?> rtv = queryForBeans(sql, params, shardingHashcode, clazz);
        if (rtv.size() > 0)
            return (T) rtv.get(0);
        else
            return null;
    }

    /**
     * 查询实体集合类List<Pojo>
     * 
     * @param sql 查询语句
     * @param params params
     * @param clazz 类
     * @return Pojo集合
     */
    @Override
    public List<?> queryForBeans(final String sql, final Object[] params, final Class clazz) {
        // No sorting and no truncation, through the same MAX_VALUE and null defaults as the plain
        // overload.
        return queryForBeans(sql, params, clazz, Integer.MAX_VALUE, null);
    }

    /**
     * 查询实体集合类List<Pojo>
     * 
     * @param sql 查询语句
     * @param params params
     * @param clazz 类
     * @param returnSize 返回长度
     * @param cmp 排序规则
     * @return Pojo集合
     */
    @Override
    public List<?> queryForBeans(final String sql, final Object[] params, final Class clazz, final int returnSize,
            final Comparator<Map<String, Object>> cmp) {
        // These rows come from executePreparedQuery, because the params overload of queryForList
        // passes "prepared".
        List<Map<String, ?>> rows = queryForList(sql, params, returnSize, cmp);
        return change2Beans(clazz, rows);
    }

    /**
     * 查询实体集合类List<Pojo>
     * 
     * @param sql 查询语句
     * @param params params
     * @param shardingHashcode shardingHashcode
     * @param clazz 类
     * @return List
     */
    @Override
    public List<?> queryForBeans(final String sql, final Object[] params, final String shardingHashcode, final Class clazz) {
        // The sharded prepared path returns the rows untouched before they are converted.
        List<Map<String, ?>> rows = queryForList(sql, params, shardingHashcode);
        return change2Beans(clazz, rows);
    }

    /**
     * 查询实体集合类List<Pojo>,封装分页信息到PageModel
     * 
     * @param sql 查询语句
     * @param pageModel 分页对象
     * @return List Pm
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object queryForPageBeans(final String sql, final Object pageModel) {
        // getDeclaredMethod finds only methods declared on the page model's own class, so
        // getPageNo, getPageSize, setTotalRecords and setContent cannot be inherited. The first
        // two must return Integer or int, since they are unboxed here.
        try {
            Class pClass = pageModel.getClass();
            Method method = pClass.getDeclaredMethod("getPageNo");

            int pageNo = (Integer) method.invoke(pageModel);
            method = pClass.getDeclaredMethod("getPageSize");
            int PageSize = (Integer) method.invoke(pageModel);
            // The stored procedure is expected to return two result sets: set 1 with a single
            // summary row carrying _rowcount, and set 2 with the rows of the requested page.
            DbAccessResponse response = dbas.callStoreProcedure("sp_PageView", new Object[] { sql, pageNo, PageSize });
            List<Map<String, ?>> listdata = response.getResultData(1);
            Map<String, ?> map = listdata.get(0);
            int _pagecount = (Integer) map.get("_pagecount");
            int _rowcount = (Integer) map.get("_rowcount");
            int _currentpage = (Integer) map.get("_currentpage");

            Map<Integer, String> resultMeta = response.getResultMeta();
            List<Map<String, ?>> result = response.getResultData(2);

            // The setter must take a primitive int. A setter declared with Integer would not be
            // found, and the call would fail.
            method = pClass.getDeclaredMethod("setTotalRecords", int.class);
            method.invoke(pageModel, _rowcount);

            method = pClass.getDeclaredMethod("setContent", List.class);
            // Stores the raw row maps as the page content without converting them to beans.
            method.invoke(pageModel, result);
            return pageModel;
        } catch (Exception e) {
            LogUtils.error("", new RuntimeException("未知异常:" + sql));
            LogUtils.error("", e);
            throw new RuntimeException("未知异常:" + sql);
        }
    }

    /**
     * 预编译dbas 查询实体集合类List<Map<String,?>>,封装分页信息到PageModel
     * 
     * @param sql 查询语句
     * @param pageModel 分页对象
     * @return List
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Map<String, ?>> queryForPageLists(final String sql, final Object pageModel) {
        try {
            Class pClass = pageModel.getClass();
            Method method = pClass.getDeclaredMethod("getPageNo");

            int pageNo = (Integer) method.invoke(pageModel);
            method = pClass.getDeclaredMethod("getPageSize");
            int PageSize = (Integer) method.invoke(pageModel);
            DbAccessResponse response = dbas.callStoreProcedure("sp_PageView", new Object[] { sql, pageNo, PageSize });
            // Only the row count is read from the summary row, which must exist, or get(0) throws.
            int _rowcount = (Integer) response.getResultData(1).get(0).get("_rowcount");

            List<Map<String, ?>> result = response.getResultData(2);

            method = pClass.getDeclaredMethod("setTotalRecords", int.class);
            method.invoke(pageModel, _rowcount);
            method = pClass.getDeclaredMethod("setContent", List.class);
            method.invoke(pageModel, result);
            // The same list is both stored in the page model and returned to the caller.
            return result;
        } catch (Exception e) {
            LogUtils.error("", new RuntimeException("未知异常:" + sql));
            LogUtils.error("", e);
            throw new RuntimeException("未知异常:" + sql);
        }
    }

    /**
     * 预编译dbas 查询实体集合类List<Pojo>,封装分页信息到PageModel
     * 
     * @param sql 查询语句
     * @param clazz 类
     * @param pageModel 分页对象
     * @return pageModel
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object queryForPageBeans(final String sql, final Class clazz, final Object pageModel) {
        try {
            Class pClass = pageModel.getClass();
            Method method = pClass.getDeclaredMethod("getPageNo");

            int pageNo = (Integer) method.invoke(pageModel);
            method = pClass.getDeclaredMethod("getPageSize");
            int PageSize = (Integer) method.invoke(pageModel);
            DbAccessResponse response = dbas.callStoreProcedure("sp_PageView", new Object[] { sql, pageNo, PageSize });
            List<Map<String, ?>> listdata = response.getResultData(1);
            Map<String, ?> map = listdata.get(0);
            int _pagecount = (Integer) map.get("_pagecount");
            int _rowcount = (Integer) map.get("_rowcount");
            int _currentpage = (Integer) map.get("_currentpage");

            Map<Integer, String> resultMeta = response.getResultMeta();
            List<Map<String, ?>> result = response.getResultData(2);

            method = pClass.getDeclaredMethod("setTotalRecords", int.class);
            method.invoke(pageModel, _rowcount);
            // When the service reports no result metadata, the method returns after setting the
            // total, and the page model's content is left as it was.
            if (resultMeta.size() == 0)
                return pageModel;
            // Converts the page rows into instances of clazz before storing them, through
            // annotation metadata or ReflectEntityUtil.
            List list = change2Beans(clazz, result);
            method = pClass.getDeclaredMethod("setContent", List.class);
            method.invoke(pageModel, list);
            return pageModel;
        } catch (Exception e) {
            LogUtils.error("", new RuntimeException("未知异常:" + sql));
            LogUtils.error("", e);
            throw new RuntimeException("未知异常:" + sql);
        }
    }

    /**
     * 查询实体集合类List<Map<String,?>>
     * 
     * @param sql 查询语句
     * @param params 查询语句
     * @return List
     */
    @Override
    public List<Map<String, ?>> queryForList(final String sql, final Object[] params) {
        // The MAX_VALUE size and null comparator leave the prepared result unsorted and
        // untruncated.
        return queryForList(sql, params, Integer.MAX_VALUE, null);
    }

    /**
     * 查询实体集合类List<Map<String,?>>
     * 
     * @param sql 查询语句
     * @param params 查询语句
     * @param returnSize 排序返回大小
     * @param cmp 排序方法
     * @return List Map List
     */
    @Override
    public List<Map<String, ?>> queryForList(final String sql, final Object[] params, final int returnSize, final Comparator<Map<String, Object>> cmp) {
        // "prepared" makes the private overload bind params through executePreparedQuery.
        return queryForList(sql, params, returnSize, cmp, "prepared");
    }

    /**
     * 查询实体集合类List<Map<String,?>>
     * 
     * @param sql 查询语句
     * @param params 查询语句
     * @param shardingHashcode shardingHashcode
     * @return Map List
     */
    @Override
    public List<Map<String, ?>> queryForList(final String sql, final Object[] params, final String shardingHashcode) {
        // The sharded prepared query returns rows without sorting or limiting.
        return queryForList(sql, params, shardingHashcode, "prepared");
    }

    /**
     * 查询实体集合类Map<String,?>
     * 
     * @param sql 查询语句
     * @param params 查询语句
     * @return Map
     */
    @Override
    public Map<String, ?> queryForMap(final String sql, final Object[] params) {
        // Returns the first row of the prepared query, or null when it is empty.
        List<Map<String, ?>> rows = queryForList(sql, params);
        if (rows.size() > 0)
            return rows.get(0);
        else
            return null;
    }

    /**
     * 查询实体集合类Map<String,?>
     * 
     * @param sql 查询语句
     * @param params 查询语句
     * @param shardingHashcode shardingHashcode
     * @return Map the query for map
     */
    @Override
    public Map<String, ?> queryForMap(final String sql, final Object[] params, final String shardingHashcode) {
        List<Map<String, ?>> rows = queryForList(sql, params, shardingHashcode);
        if (rows.size() > 0)
            return rows.get(0);
        else
            return null;
    }

    /**
     * 查询实体集合类List<Map<String,?>>
     * 
     * @param sql 查询语句
     * @param params 查询语句
     * @param returnSize 排序返回大小
     * @param cmp 排序方法
     * @param queryType 查询类型
     * @return List
     */
    private List<Map<String, ?>> queryForList(final String sql, final Object[] params, final int returnSize, final Comparator<Map<String, Object>> cmp,
            final String queryType) {
        // Callers in this class pass only "simple" or "prepared". "simple" and null run the SQL
        // unparameterized and ignore params.
        DbAccessResponse res = null;
        if ("simple".equals(queryType) || queryType == null)
            res = dbas.executeQuery(sql);
        else if ("prepared".equals(queryType))
            res = dbas.executePreparedQuery(sql, params);

        // A response exception takes priority over the success flag and is rethrown after logging.
        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        }
        if (res.isSuccess()) {
            List<Map<String, ?>> rows = res.getResultData();
            // Sorting happens in memory after the whole result is fetched, and it reorders the
            // list returned by the service in place. The raw Comparator cast lets a comparator
            // over Map<String, Object> sort the Map<String, ?> rows.
            if (cmp != null && rows.size() > 1)
                Collections.sort(rows, (Comparator) cmp);
            // Keeps only the first returnSize rows after sorting. With 50 rows and a returnSize of
            // 10, a new 10-element list replaces the original. returnSize must not be negative,
            // since the ArrayList constructor rejects a negative capacity.
            if (rows.size() > returnSize) {
                List<Map<String, ?>> nr = new ArrayList<Map<String, ?>>(returnSize);
                for (int i = 0; i < returnSize; i++)
                    nr.add(rows.get(i));
                rows = nr;
            }
            return rows;
        } else {
            // A response with no exception that is also not successful is treated as an error
            // carrying the SQL text.
            LogUtils.error("", new RuntimeException("未知异常:" + sql));
            throw new RuntimeException("未知异常:" + sql);
        }
    }

    /**
     * 执行给定的查询
     * 
     * @param sql 查询语句
     * @param params 查询值
     * @param shardingHashcode shardingHashcode
     * @param queryType 查询类型
     * @return List
     */
    private List<Map<String, ?>> queryForList(final String sql, final Object[] params, final String shardingHashcode, final String queryType) {
        // The sharded variant has no sort or limit step, and it forwards the sharding code to
        // whichever service call it picks.
        DbAccessResponse res = null;
        if ("simple".equals(queryType) || queryType == null)
            res = dbas.executeQuery(sql, shardingHashcode);
        else if ("prepared".equals(queryType))
            res = dbas.executePreparedQuery(sql, params, shardingHashcode);

        if (res.getException() != null) {
            LogUtils.error("", res.getException());
            throw res.getException();
        }
        if (res.isSuccess()) {
            return res.getResultData();
        }
        // The message includes the sharding code, so a failure can be traced to the shard it ran
        // on.
        throw new RuntimeException("未知异常:" + sql + ", shardingHashcode:" + shardingHashcode);
    }

    /**
     * 转化成bean
     * 
     * @param clazz 类
     * @param rows rows
     * @return List
     */
    private List change2Beans(final Class clazz, final List<Map<String, ?>> rows) {
        // An empty row list yields an empty list. The capacity is sized to the row count.
        List beans = new ArrayList(rows.size());
        ORMappingMeta meta = ORMappingMeta.getMeta(clazz);
        // Annotated classes are filled by the cached metadata, which matches map keys against
        // column names. Any other class is converted by ReflectEntityUtil instead.
        if (meta != null) {
            for (Map<String, ?> item : rows) {
                try {
                    // clazz needs an accessible no-argument constructor, because a fresh instance
                    // is created for every row.
                    Object bean = clazz.newInstance();
                    meta.pop(bean, item);
                    beans.add(bean);
                } catch (Exception ex) {
                    // Any failure stops the conversion at that row, and the whole call fails with
                    // E714.
                    LogUtils.error("DbAccessHelperImpl - 转换bean异常", Errors.E714);
                    throw Errors.valueOf(ex, Errors.E714);
                }
            }
        } else
            for (Map<String, ?> item : rows)
                try {
                    beans.add(ReflectEntityUtil.toEntity(clazz, item));
                } catch (Exception e) {
                    LogUtils.error("DbAccessHelperImpl - 转换bean异常", Errors.E714);
                    throw Errors.valueOf(e, Errors.E714);
                }
        return beans;
    }

    /**
     * Looks up one entity by a numeric id. A non-positive id returns null without a query, and id
     * must not be null, because it is unboxed for that comparison. A fresh instance supplies the
     * key column names, and each key column gets the condition {"=": id}. The select is run as a
     * prepared query with id as its only bound parameter, so it fits an entity with a single key
     * column. Instantiation failures return null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T queryForBean(Long id, Class clazz) {
        if(id<=0){
            return null;
        }
        ORMappingMeta meta = ORMappingMeta.getMeta(clazz);
        try {
            //取主键字段名称
            Object bean = clazz.newInstance();
            LinkedHashMap<String, Map<String, Object>> where = new LinkedHashMap<String, Map<String, Object>>(1);
            // getKeys is used here only for its column names; the values read from the fresh
            // instance are ignored.
            Map<String, Object> keyMap = meta.getKeys(bean);
            for(String key : keyMap.keySet()){
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("=", id);
                where.put(key,map);
            }
            // Start 0 and size 1 go into the same argument positions that queryForListbyPage fills
            // with its offset and page size, and every mapped column is selected.
            String sql = SqlUtil.makeSelectSql(meta.getTableName(), meta.getColumnNames(), where,0, 1, null);
            List<T> rtv = (List<T>)queryForBeans(sql,new Object[]{id},clazz);
            if (rtv.size() > 0)
                return rtv.get(0);
            else
                return null;
        } catch (InstantiationException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        }
        
    }

    /**
     * Builds a count statement for the entity's table. A null where runs it as a simple query;
     * otherwise the values from SqlUtil.getParams are bound. Instantiation exceptions are only
     * logged, not rethrown.
     */
    @Override
    public Long getCountQuery(Class clazz, LinkedHashMap<String, Map<String, Object>> where) {
        
        Object bean = null;
        try {
            bean = clazz.newInstance();
        } catch (InstantiationException e) {
            LogUtils.error("", e);
        } catch (IllegalAccessException e) {
            LogUtils.error("", e);
        }
        ORMappingMeta meta = ORMappingMeta.getMeta(bean.getClass());
        String sql = SqlUtil.makeCountSql(meta.getTableName(), where);
        List<Map<String, ?>> rows = null;
        if (where == null) {
            rows = queryForList(sql);
        } else {
            SqlUtil.getParams(where);
            rows = queryForList(sql, SqlUtil.getParams(where));
        }
        // 无分片键时每个节点各返回一行计数, 求和
        long cnt = 0L;
        for (Map<String, ?> map : rows) {
            // Reads the "cnt" column through its text form, so Integer, Long or integral decimal
            // values all parse. Rows with cnt 3 and 4 add up to 7, while a missing cnt would throw
            // NumberFormatException.
            cnt += Long.parseLong(String.valueOf(map.get("cnt")));
        }
        return cnt;
    }

    /**
     * Selects the mapped columns with the caller's offset, size and ordering, then binds the
     * values taken from the same where map. Being a LinkedHashMap, where iterates in the same
     * order for both SqlUtil calls.
     */
    @Override
    public List<?> queryForListbyPage(Class clazz,int startOffset, int maxSize,
            LinkedHashMap<String, Map<String, Object>> where, LinkedHashMap<String, String> orderBy) {
        ORMappingMeta meta = ORMappingMeta.getMeta(clazz);
        String sql = SqlUtil.makeSelectSql(meta.getTableName(), meta.getColumnNames(), where,startOffset, maxSize, orderBy);
        return queryForBeans(sql,SqlUtil.getParams(where),clazz);
    }

    /**
     * The conditions come from the non-null properties of a freshly constructed instance, such as
     * field defaults. A class with no defaults gets an empty condition map, and the result is
     * capped at 10000 rows. Instantiation exceptions are swallowed, and the method then returns
     * null.
     */
    @Override
    public List<?> queryForBeans(Class clazz) {
        ORMappingMeta meta = ORMappingMeta.getMeta(clazz);
        List<?> resultData = null;
        try {
            // 以新实例中非空的字段值作为查询条件
            LinkedHashMap<String, Map<String, Object>> where = new LinkedHashMap<String, Map<String, Object>>();
            Map<String, Object> keyMap = meta.getColumns(clazz.newInstance());
            for(String key : keyMap.keySet()){
                Map<String,Object> map = new HashMap<String,Object>();
                map.put("=", keyMap.get(key));
                where.put(key,map);
            }
            String sql = SqlUtil.makeSelectSql(meta.getTableName(), meta.getColumnNames(), where,0, 10000, null);
            resultData = queryForBeans(sql,SqlUtil.getParams(where),clazz);
        } catch (InstantiationException e) {
            
        } catch (IllegalAccessException e) {
           
        }
        return resultData;
    }

    /**
     * Turns each buffered entry into one request and sends them all in a single batch, with the
     * transaction flag passed to the service. The LinkedHashMap keeps the requests in buffer
     * order. The method returns true only when every response reports success.
     */
    @Override
    public boolean procTransaction(DbTransBuffer transBuffer, boolean transaction) {
        LinkedList<DbTransBuffer> list = transBuffer.getBuffer();
        Map<String, DbAccessRequest> map = new LinkedHashMap<String, DbAccessRequest>();
        for (DbTransBuffer b : list) {
            DbAccessRequest dbRequest = dbas.createRequest();
            // The object path needs both a bean and a positive type. Otherwise the entry's raw SQL
            // is used, and an entry with neither still adds a request that has no SQL set.
            if (b.getObj() != null && b.getType() > 0) {
                Object bean = b.getObj();
                String sql = "";
                ORMappingMeta meta = ORMappingMeta.getMeta(bean.getClass());
                if (b.getType() == DbTransBuffer.INSERT) {
                    // Only non-null bean properties become inserted columns, as in the single
                    // insert.
                    sql = SqlUtil.makeInsertSql(meta.getTableName(), meta.getColumns(bean));
                } else if (b.getType() == DbTransBuffer.UPDATE) {
                    ORMappingMeta whereMeta = ORMappingMeta.getMeta(b.getWhereObj().getClass());
                    // The SET values come from the bean and the conditions from the non-null
                    // properties of the separate where object, not from the bean's keys.
                    sql = SqlUtil.makeUpdateSql(meta.getTableName(), meta.getColumns(bean), whereMeta.getColumns(b.getWhereObj()));
                } else if (b.getType() == DbTransBuffer.DELETE) {
                    ORMappingMeta whereMeta = ORMappingMeta.getMeta(b.getWhereObj().getClass());
                    // The table comes from the bean's class, and the conditions come from the
                    // where object's non-null properties.
                    sql = SqlUtil.makeDeleteSql(meta.getTableName(), whereMeta.getColumns(b.getWhereObj()));
                }
                dbRequest.setSql(sql);
            } else if (b.getSql() != null) {
                dbRequest.setSql(b.getSql());
            }
            // 以纳秒时间作为批处理请求的键
            long time = System.nanoTime();
            map.put(String.valueOf(time), dbRequest);
        }
        Map<String, DbAccessResponse> res = dbas.executeUpdateBatch(map, transaction);
        for (String key : res.keySet()) {
            // Returns false at the first failed response. Exceptions carried in responses are not
            // rethrown here.
            if (!res.get(key).isSuccess()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a select list without running anything. For an annotated class it joins the mapped
     * column names, in the key set's order, and ends with the table name. For any other class
     * every declared field name is used with the simple class name, so a class User with fields id
     * and name gives "select id,name from User". At least one column is needed, because the
     * trailing comma is cut with substring(0, length-1).
     */
    @Override
    public String getSelectSql(Class clazz) {
        StringBuffer sql = new StringBuffer("select ");
        ORMappingMeta meta = ORMappingMeta.getMeta(clazz);
        if(meta != null){
            Set<String> columnNames = meta.getColumnNames();
            StringBuffer sub = new StringBuffer();
            for(String c : columnNames){
                sub.append(c).append(",");
            }
            // Removes the trailing comma left by the loop above.
            sql.append(sub.substring(0, sub.length()-1));
            sql.append(" from ").append(meta.getTableName());
        }else{
            //获取所有字段
            StringBuffer sub = new StringBuffer();
            Field[] fields = clazz.getDeclaredFields();
            for (Field f : fields) {
                sub.append(f.getName()).append(",");
            }
            sql.append(sub.substring(0, sub.length()-1));
            // The table name falls back to the simple class name, with no package, when there is
            // no DbEntity annotation.
            sql.append(" from ").append(clazz.getSimpleName());
        }
        return sql.toString();
    }
}
