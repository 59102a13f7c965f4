/*
 * Checks the SQL text that SqlUtil builds. Select is covered with ordered placeholders, order by
 * and limit, along with count. Insert, update and delete are covered with inlined, escaped
 * literals.
 */
package com.dratanix.ecp.commons.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SqlUtilTest {

    /**
     * Maps each column to {operator to value}; the LinkedHashMap fixes the clause order as age
     * then name, which the placeholders and getParams must share. It is built fresh on each call
     * so no assertion sees another's map.
     */
    private static LinkedHashMap<String, Map<String, Object>> where() {
        LinkedHashMap<String, Map<String, Object>> where = new LinkedHashMap<String, Map<String, Object>>();
        where.put("age", new HashMap<String, Object>(Collections.singletonMap(">", (Object) 18)));
        where.put("name", new HashMap<String, Object>(Collections.singletonMap("=", (Object) "tom")));
        return where;
    }

    @Test
    public void selectWritesPlaceholdersInOrderWithOrderByAndLimit() {
        LinkedHashMap<String, String> orderBy = new LinkedHashMap<String, String>();
        orderBy.put("age", "ASC");
        orderBy.put("id", "DESC");
        // Offset 20 and count 10 become "limit 20,10"; the orderBy entries keep their insertion
        // order.
        String sql = SqlUtil.makeSelectSql("t_user", Arrays.asList("id", "name"), where(), 20, 10, orderBy);
        assertEquals("select id,name from t_user where age > ? and name = ? order by age ASC, id DESC limit 20,10", sql);
        // Parameters come out in the order of the where clauses: 18 for age, then tom for name.
        assertArrayEquals(new Object[] { 18, "tom" }, SqlUtil.getParams(where()));
        // A null where and a null orderBy drop both clauses, while offset 0 and count 1 still add
        // "limit 0,1".
        assertEquals("select id from t_user limit 0,1", SqlUtil.makeSelectSql("t_user", Arrays.asList("id"), null, 0, 1, null));
    }

    @Test
    public void countSelectsCnt() {
        assertEquals("select count(*) cnt from t_user where age > ? and name = ?", SqlUtil.makeCountSql("t_user", where()));
    }

    @Test
    public void insertAndUpdateEscapeLiterals() {
        Map<String, Object> values = new LinkedHashMap<String, Object>();
        values.put("name", "O'Neil\\");
        values.put("age", 3);
        values.put("note", null);
        // The name value is O'Neil followed by one backslash; in SQL the quote is doubled and the
        // backslash is doubled, the number stays unquoted, and null becomes NULL.
        assertEquals("insert into t_user (name,age,note) values ('O''Neil\\\\',3,NULL)", SqlUtil.makeInsertSql("t_user", values));

        Map<String, Object> key = new LinkedHashMap<String, Object>();
        key.put("id", 7L);
        key.put("vip", true);
        // update and delete also inline key values: Long 7 and boolean true stay unquoted, and key
        // columns are joined with "and" in map order.
        assertEquals("update t_user set age=3 where id=7 and vip=true",
                SqlUtil.makeUpdateSql("t_user", Collections.singletonMap("age", (Object) 3), key));
        assertEquals("delete from t_user where id=7 and vip=true", SqlUtil.makeDeleteSql("t_user", key));
    }
}
