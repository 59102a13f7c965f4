/*
 * Tests the ORM helper of resource "test" on a two-node sharded database: bean and map inserts,
 * queries by key, by SQL and by parameters, updates and deletes through beans and maps, paging and
 * counting across nodes, and a transaction buffer. Before each test, three rows of t_user are set
 * up: ann (id 1, age 30), bob (id 2, age 40) and O'Hara (id 3, age 50). The page and count
 * assertions depend on how these rows are placed across the nodes. Several calls pass an explicit
 * sharding factor string such as "3" next to the SQL or map, choosing the node that holds that id.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratanix.ecp.paas.core.das.dbas.DbAccessHelper;
import com.dratanix.ecp.paas.core.das.dbas.DbColumn;
import com.dratanix.ecp.paas.core.das.dbas.DbEntity;
import com.dratanix.ecp.paas.core.das.dbas.DbKey;
import com.dratanix.ecp.paas.core.das.dbas.DbTransBuffer;
import com.dratanix.ecp.paas.impl.ServiceFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The ORM helper of resource "test" against the MariaDB started by scripts/services.sh.
 */
public class DbAccessHelperTest {

    /**
     * Bean mapped to table t_user, with id as its key column; the tests build partial beans
     * through the package-private constructor, leaving unused fields null.
     */
    @DbEntity(name = "t_user")
    public static class User {
        @DbKey
        @DbColumn(name = "id")
        private Long id;

        @DbColumn(name = "name")
        private String name;

        @DbColumn(name = "age")
        private Integer age;

        public User() {
        }

        User(Long id, String name, Integer age) {
            this.id = id;
            this.name = name;
            this.age = age;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Integer getAge() {
            return age;
        }

        public void setAge(Integer age) {
            this.age = age;
        }
    }

    private DbAccessHelper helper;

    @Before
    public void cleanTable() {
        // Fetched before every test; the DDL goes through the access service, and create table if
        // not exists lets it run again each time.
        helper = ServiceFactory.getServiceFactory("test").getDbAccessHelper();
        ServiceFactory.getServiceFactory("test").getDbAccessService()
                .executeUpdate("create table if not exists t_user (id bigint primary key, name varchar(32), age int)");
        // Clears the rows of earlier tests: the inserts below reuse primary keys 1 to 3, and the
        // counts expect exactly these three rows.
        helper.delete("t_user", Collections.<String, Object> singletonMap("1", 1));
        helper.insert(new User(1L, "ann", 30));
        helper.insert(new User(2L, "bob", 40));
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("id", 3L);
        // A name with an apostrophe, read back unchanged in the first test, so the value must not
        // break the statement text.
        row.put("name", "O'Hara");
        row.put("age", 50);
        // Inserts a plain column map with sharding factor "3", the same factor later passed when
        // reading or updating id 3.
        helper.insert("t_user", row, "3");
    }

    /**
     * Builds a where map of column to operator and value; for example, ageAbove(35) gives {age:
     * {">": 35}}, which matches bob (40) and O'Hara (50).
     */
    private static LinkedHashMap<String, Map<String, Object>> ageAbove(int age) {
        LinkedHashMap<String, Map<String, Object>> where = new LinkedHashMap<String, Map<String, Object>>();
        where.put("age", Collections.<String, Object> singletonMap(">", age));
        return where;
    }

    @Test
    public void beansAreWrittenAndReadBack() {
        User ann = helper.queryForBean(1L, User.class);
        assertEquals("ann", ann.getName());
        assertEquals(Integer.valueOf(30), ann.getAge());
        // SQL plus factor "3" sends the query to the node holding id 3.
        assertEquals("O'Hara", helper.<User> queryForBean("select * from t_user where id = 3", "3", User.class).getName());
        // With no SQL and no factor, all three rows come back, so this read covers both nodes.
        assertEquals(3, helper.queryForBeans(User.class).size());

        ann.setAge(31);
        assertEquals(1, helper.update(ann));
        // Class-based update: the first bean holds the new values (only name set) and the second
        // the condition (only id 2); the read below sees bob renamed to bobby.
        assertEquals(1, helper.update(User.class, new User(null, "bobby", null), new User(2L, null, null)));
        assertEquals(1, helper.update("t_user", Collections.<String, Object> singletonMap("age", 51),
                Collections.<String, Object> singletonMap("id", 3L), "3"));
        User bob = helper.queryForBean("select * from t_user where id = ?", new Object[] { 2L }, "2", User.class);
        assertEquals("bobby", bob.getName());
        // No factor is given here; ann's age reading 31 shows the bean update above was stored.
        assertEquals(Integer.valueOf(31), helper.<User> queryForBean("select * from t_user where name = ?", new Object[] { "ann" }, User.class).getAge());

        assertEquals(1, helper.delete(ann));
        assertEquals(1, helper.delete(bob, "2"));
        assertNull(helper.queryForBean(1L, User.class));
        // Only O'Hara (id 3) remains after both deletes.
        assertEquals(1, helper.queryForBeans("select * from t_user", User.class).size());
    }

    @Test
    public void listsMapsPagesAndCounts() {
        // Orders rows by age, highest first; the casts assume the age column arrives as Integer.
        Comparator<Map<String, Object>> byAgeDesc = new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((Integer) b.get("age")).compareTo((Integer) a.get("age"));
            }
        };
        // At most two rows, ordered by the comparator; the first must be the oldest, age 50,
        // whichever node it came from.
        List<Map<String, ?>> oldest = helper.queryForList("select * from t_user", 2, byAgeDesc);
        assertEquals(2, oldest.size());
        assertEquals(50, oldest.get(0).get("age"));
        // Only ann (30) is under 35.
        assertEquals(1, helper.queryForList("select * from t_user where age < ?", new Object[] { 35 }).size());
        // Factor "2" locates the node where, among these rows, only bob lives, so a select without
        // a where clause returns his name.
        assertEquals("bob", helper.queryForMap("select name from t_user", "2").get("name"));
        assertEquals(3, helper.queryForList("select * from t_user").size());

        LinkedHashMap<String, String> orderBy = new LinkedHashMap<String, String>();
        orderBy.put("age", "DESC");
        List<?> page = helper.queryForListbyPage(User.class, 0, 1, ageAbove(35), orderBy);
        assertEquals(2, page.size()); // a page from each node: bob (40) on node 0, id 3 (50) on node 1
        assertEquals(Long.valueOf(2), helper.getCountQuery(User.class, ageAbove(35))); // one on each node, summed

        String select = helper.getSelectSql(User.class);
        // The generated select lists its columns in no fixed order, so the pattern accepts the
        // three in any order; the SQL itself is the failure message.
        assertTrue(select, select.matches("select (id|name|age),(id|name|age),(id|name|age) from t_user"));
    }

    @Test
    public void transactionBufferRunsOnTheFirstNode() {
        // Chains an insert of dan (id 4, age 20), an update of his age to 21 by id, a delete of
        // bob and a raw rename of dan; the assertions see all four, applied in this order. Ids 4
        // and 2 both sit on node 0 under the mod placement noted above.
        DbTransBuffer buffer = new DbTransBuffer().appendInsert(new User(4L, "dan", 20))
                .appendUpdate(new User(null, null, 21), new User(4L, null, null))
                .appendDelete(new User(2L, null, null))
                .append("update t_user set name = 'DAN' where id = 4");
        assertTrue(helper.procTransaction(buffer, true));
        User dan = helper.queryForBean(4L, User.class);
        assertEquals("DAN", dan.getName());
        assertEquals(Integer.valueOf(21), dan.getAge());
        assertNull(helper.queryForBean(2L, User.class));
    }
}
