/*
 * Assembles MySQL statement text from maps. Insert, update and delete place values inline as
 * quoted literals built by toLiteral. Select and count put a ? in place of each condition value
 * and leave the values to getParams, which must be given the same where map so the values line up
 * with the placeholders. Table, column, operator and order-by strings are copied into the text as
 * given.
 */
package com.dratanix.ecp.commons.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SQL拼装(MySQL语法)
 */
public final class SqlUtil {

    /**
     * insert into table (c1,c2) values (v1,v2)
     */
    public static String makeInsertSql(String table, Map<String, Object> columns) {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        // Columns and values follow the map's iteration order. An empty map yields "insert into t
        // () values ()".
        for (Map.Entry<String, Object> e : columns.entrySet()) {
            if (names.length() > 0) {
                names.append(",");
                values.append(",");
            }
            names.append(e.getKey());
            values.append(toLiteral(e.getValue()));
        }
        return "insert into " + table + " (" + names + ") values (" + values + ")";
    }

    /**
     * update table set c1=v1,c2=v2 where k1=v3 and k2=v4
     */
    public static String makeUpdateSql(String table, Map<String, Object> set, Map<String, Object> where) {
        StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
        sql.append(joinEquals(set, ","));
        // With a null or empty where map no where clause is added, so the update reaches every row
        // of the table.
        appendWhere(sql, joinEquals(where, " and "));
        return sql.toString();
    }

    /**
     * delete from table where k1=v1 and k2=v2
     */
    public static String makeDeleteSql(String table, Map<String, Object> where) {
        StringBuilder sql = new StringBuilder("delete from ").append(table);
        // As in makeUpdateSql, a null or empty where map leaves the statement without any
        // condition.
        appendWhere(sql, joinEquals(where, " and "));
        return sql.toString();
    }

    /**
     * select c1,c2 from table where c op ? ... order by c ASC limit start,size
     */
    public static String makeSelectSql(String table, Collection<String> columns,
            LinkedHashMap<String, Map<String, Object>> where, int start, int size, LinkedHashMap<String, String> orderBy) {
        StringBuilder sql = new StringBuilder("select ");
        sql.append(String.join(",", columns)).append(" from ").append(table);
        appendWhere(sql, preparedConditions(where));
        if (orderBy != null && !orderBy.isEmpty()) {
            StringBuilder order = new StringBuilder();
            for (Map.Entry<String, String> e : orderBy.entrySet()) {
                if (order.length() > 0) {
                    order.append(", ");
                }
                order.append(e.getKey()).append(" ").append(e.getValue());
            }
            sql.append(" order by ").append(order);
        }
        // The limit is always added in MySQL offset,count form. With start 20 and size 10, the
        // statement returns rows 21 to 30 of the result.
        sql.append(" limit ").append(start).append(",").append(size);
        return sql.toString();
    }

    /**
     * select count(*) cnt from table where c op ? ...
     */
    public static String makeCountSql(String table, LinkedHashMap<String, Map<String, Object>> where) {
        StringBuilder sql = new StringBuilder("select count(*) cnt from ").append(table);
        appendWhere(sql, preparedConditions(where));
        return sql.toString();
    }

    /**
     * 条件参数值, 与makeSelectSql/makeCountSql中?的顺序一致
     */
    public static Object[] getParams(LinkedHashMap<String, Map<String, Object>> where) {
        List<Object> params = new ArrayList<Object>();
        if (where != null) {
            // Walks the outer map and each inner map in the same order that preparedConditions
            // uses, so the i-th value fills the i-th ?.
            for (Map<String, Object> ops : where.values()) {
                params.addAll(ops.values());
            }
        }
        return params.toArray();
    }

    /**
     * The where map links each column to operator-to-value pairs. For example, {age: {">=": 18,
     * "<": 60}, name: {"like": "a%"}} yields "age >= ? and age < ? and name like ?", and getParams
     * returns [18, 60, "a%"].
     */
    private static String preparedConditions(LinkedHashMap<String, Map<String, Object>> where) {
        StringBuilder sb = new StringBuilder();
        if (where != null) {
            for (Map.Entry<String, Map<String, Object>> e : where.entrySet()) {
                for (String op : e.getValue().keySet()) {
                    if (sb.length() > 0) {
                        sb.append(" and ");
                    }
                    sb.append(e.getKey()).append(" ").append(op).append(" ?");
                }
            }
        }
        return sb.toString();
    }

    private static String joinEquals(Map<String, Object> map, String separator) {
        StringBuilder sb = new StringBuilder();
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(e.getKey()).append("=").append(toLiteral(e.getValue()));
            }
        }
        return sb.toString();
    }

    private static void appendWhere(StringBuilder sql, String conditions) {
        // Empty conditions add nothing, so callers can pass the joined text without checking it
        // first.
        if (conditions.length() > 0) {
            sql.append(" where ").append(conditions);
        }
    }

    /**
     * A null becomes NULL, and numbers and booleans go in bare. A Date is written as yyyy-MM-dd
     * HH:mm:ss in the default time zone, and anything else uses toString. Text is quoted with
     * backslashes doubled and single quotes doubled, so O'Brien becomes 'O''Brien'.
     */
    private static String toLiteral(Object value) {
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        String s = value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value)
                : value.toString();
        return "'" + s.replace("\\", "\\\\").replace("'", "''") + "'";
    }

    private SqlUtil() {
    }
}
