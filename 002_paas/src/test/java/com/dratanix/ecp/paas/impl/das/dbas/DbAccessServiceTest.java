/*
 * Tests the low-level database access service of resource "test", which uses two MariaDB databases
 * sharded by mod, as well as resources "failover" and "masterdown", which are set up with other
 * connection layouts. A statement given a sharding factor runs on the node that factor locates: an
 * odd factor goes to ecp_db1 and an even one to ecp_db0. A statement without a factor runs on
 * every node, and the results are combined. The tests cover plain and prepared statements,
 * parameter binding, error reporting, synchronous and callback batches, transactional batches, and
 * a primary insert whose generated key its sub-inserts share. Tables are created once per class
 * and emptied before each test.
 */
package com.dratanix.ecp.paas.impl.das.dbas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dratanix.ecp.paas.core.das.dbas.DbAccessRequest;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessResponse;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessResponseHandler;
import com.dratanix.ecp.paas.core.das.dbas.DbAccessService;
import com.dratanix.ecp.paas.core.das.dbas.DbConnectProfile;
import com.dratanix.ecp.paas.core.das.dbas.DbConnectService;
import com.dratanix.ecp.paas.core.das.dbas.DbTransBuffer;
import com.dratanix.ecp.paas.impl.ServiceFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the MariaDB started by scripts/services.sh (databases ecp_db0 and ecp_db1, the two nodes of
 * resource "test" in the test fw.config.xml, sharded by mod).
 */
public class DbAccessServiceTest {

    /**
     * Set once in createTables; the request helper also depends on it.
     */
    private static DbAccessService dbas;

    @BeforeClass
    public static void createTables() {
        dbas = ServiceFactory.getServiceFactory("test").getDbAccessService();
        ok(dbas.executeUpdate("create table if not exists t_shard (id bigint primary key, v varchar(16))"));
        ok(dbas.executeUpdate("create table if not exists t_order (id bigint auto_increment primary key, title varchar(16))"));
        ok(dbas.executeUpdate("create table if not exists t_order_item (id bigint auto_increment primary key, "
                + "order_id bigint not null, sku varchar(16) not null)"));
    }

    @Before
    public void clean() {
        // Without a factor, each delete runs on every node, so both databases start empty.
        ok(dbas.executeUpdate("delete from t_shard"));
        ok(dbas.executeUpdate("delete from t_order_item"));
        ok(dbas.executeUpdate("delete from t_order"));
    }

    /**
     * Fails the test unless the call succeeded, using the response's exception as the message, and
     * returns the response so assertions can chain on it; String.valueOf prints "null" when there
     * is no exception.
     */
    private static DbAccessResponse ok(DbAccessResponse res) {
        assertTrue(String.valueOf(res.getException()), res.isSuccess());
        return res;
    }

    /**
     * Builds an unsent request for the batch and submit calls; the factor string set as sharding
     * hash code chooses the node, as the factor argument of the execute calls does.
     */
    private static DbAccessRequest request(String sql, String shardingFactor) {
        DbAccessRequest req = dbas.createRequest();
        req.setSql(sql);
        req.setShardingHashCode(shardingFactor);
        return req;
    }

    @Test
    public void shardedStatementsUseTheLocatedNodeAndOthersEveryNode() {
        // Factor "3" is odd, so this row lands on the ecp_db1 node, while factor "4" puts the next
        // one on ecp_db0; the queries below check that each node holds only its own row.
        assertEquals(1, ok(dbas.executeUpdate("insert into t_shard values (3,'c')", "3")).affectedRows());
        ok(dbas.executeUpdate("insert into t_shard values (4,'d')", "4"));

        List<Map<String, ?>> node1 = ok(dbas.executeQuery("select id from t_shard", "1")).getResultData();
        assertEquals(1, node1.size());
        assertEquals(3L, node1.get(0).get("id"));
        assertEquals(4L, ok(dbas.executeQuery("select id from t_shard", "0")).getResultData().get(0).get("id"));
        // Without a factor, the query runs on both nodes and the rows are merged: 1 + 1 = 2.
        assertEquals(2, ok(dbas.executeQuery("select id from t_shard")).getResultData().size());

        // An unfactored update runs on every node and the affected rows are summed: one per node,
        // 2 in all.
        assertEquals(2, ok(dbas.executeUpdate("update t_shard set v='x'")).affectedRows());
        DbAccessResponse prepared = ok(dbas.executePreparedQuery("select v from t_shard where id = ?", new Object[] { 3L }, "3"));
        assertEquals("x", prepared.iterator().next().getString("v"));
        // A prepared query without a factor reads both nodes; only id 4 is above 3.
        assertEquals(1, ok(dbas.executePreparedQuery("select v from t_shard where id > ?", new Object[] { 3 })).getResultData().size());
    }

    @Test
    public void preparedQueriesBindEveryParameterInItsPlace() {
        // One null, boolean, decimal, timestamp and string value, each in its own placeholder; a
        // value bound to the wrong position or with the wrong type would change one of the five
        // results.
        Object[] params = { null, Boolean.TRUE, new BigDecimal("1.5"), Timestamp.valueOf("2026-01-02 12:30:00"), "x" };
        Map<String, ?> row = ok(dbas.executePreparedQuery("select ? is null a, ? = 1 b, ? = 1.5 c, "
                + "? = timestamp '2026-01-02 12:30:00' d, ? e", params, "0")).getResultData().get(0);
        // The database gives 1 for each true comparison, so the five joined read "1 1 1 1 x".
        assertEquals("1 1 1 1 x", row.get("a") + " " + row.get("b") + " " + row.get("c") + " " + row.get("d") + " " + row.get("e"));
    }

    @Test
    public void failingStatementsReportTheirException() {
        // A failure on one node comes back in the response instead of being thrown; the test
        // expects the response's exception to carry error code "333".
        DbAccessResponse sharded = dbas.executeUpdate("insert into no_such_table values (1)", "1");
        assertFalse(sharded.isSuccess());
        assertEquals("333", sharded.getException().getErrorCode());

        // On the every-node path, only the presence of an exception is checked, not its code.
        DbAccessResponse allNodes = dbas.executeUpdate("update no_such_table set a = 1");
        assertFalse(allNodes.isSuccess());
        assertNotNull(allNodes.getException());

        assertFalse(dbas.executeQuery("select * from no_such_table").isSuccess());
    }

    @Test
    public void batchesAndTransactions() {
        Map<String, DbAccessRequest> inserts = new LinkedHashMap<String, DbAccessRequest>();
        inserts.put("a", request("insert into t_shard values (5,'e')", "5"));
        inserts.put("b", request("insert into t_shard values (6,'f')", "6"));
        // false runs the two inserts without a transaction, and each response is checked on its
        // own.
        for (DbAccessResponse res : dbas.executeUpdateBatch(inserts, false).values()) {
            ok(res);
        }

        Map<String, DbAccessRequest> queries = new LinkedHashMap<String, DbAccessRequest>();
        // The batch map keys name the responses: "odd" reads the node of factor 1, which holds id
        // 5, and "even" reads the node of factor 0, which holds id 6.
        queries.put("odd", request("select id from t_shard", "1"));
        queries.put("even", request("select id from t_shard", "0"));
        Map<String, DbAccessResponse> found = dbas.executeQueryBatch(queries);
        assertEquals(5L, ok(found.get("odd")).getResultData().get(0).get("id"));
        assertEquals(6L, ok(found.get("even")).getResultData().get(0).get("id"));

        Map<String, DbAccessRequest> tx = new LinkedHashMap<String, DbAccessRequest>();
        // Two inserts in one transaction, the second repeating primary key 6; factors 8 and 6 are
        // both even, so both run on one node. Both report failure and id 8 is absent afterwards,
        // showing the valid insert was rolled back along with the failing one.
        tx.put("new", request("insert into t_shard values (8,'h')", "8"));
        tx.put("duplicate", request("insert into t_shard values (6,'again')", "6"));
        Map<String, DbAccessResponse> txRes = dbas.executeUpdateBatch(tx, true);
        assertFalse(txRes.get("new").isSuccess());
        assertFalse(txRes.get("duplicate").isSuccess());
        assertEquals(0, ok(dbas.executeQuery("select id from t_shard where id = 8", "8")).getResultData().size());
    }

    @Test
    public void submittedRequestsCallTheirHandler() throws Exception {
        // Handlers run on another thread, so responses pass through a blocking queue; a poll that
        // times out after ten seconds returns null, which makes ok fail.
        final BlockingQueue<DbAccessResponse> done = new LinkedBlockingQueue<DbAccessResponse>();
        DbAccessResponseHandler handler = new DbAccessResponseHandler() {
            @Override
            public void handle(DbAccessResponse res) {
                done.add(res);
            }
        };
        // Each submit is awaited before the next one, so the queue holds one response at a time
        // and each poll matches its own call.
        dbas.submitUpdate("insert into t_shard values (1,'a')", "1", handler);
        assertEquals(1, ok(done.poll(10, TimeUnit.SECONDS)).affectedRows());
        // The unfactored update runs on both nodes, but only node 1 has a row, so one row is
        // affected.
        dbas.submitUpdate("update t_shard set v = 'a'", handler);
        assertEquals(1, ok(done.poll(10, TimeUnit.SECONDS)).affectedRows());

        dbas.submitQuery("select id from t_shard", handler);
        assertEquals(1, ok(done.poll(10, TimeUnit.SECONDS)).getResultData().size());
        dbas.submitPreparedQuery("select id from t_shard where v = ?", new Object[] { "a" }, "1", handler);
        assertEquals(1L, ok(done.poll(10, TimeUnit.SECONDS)).getResultData().get(0).get("id"));
        // Only one row exists anywhere, so the all-node prepared query returns one row.
        dbas.submitPreparedQuery("select id from t_shard where id > ?", new Object[] { 0 }, handler);
        assertEquals(1, ok(done.poll(10, TimeUnit.SECONDS)).getResultData().size());

        Map<DbAccessRequest, DbAccessResponseHandler> batch = new LinkedHashMap<DbAccessRequest, DbAccessResponseHandler>();
        batch.put(request("select id from t_shard", "1"), handler);
        dbas.submitQueryBatch(batch);
        assertEquals(1, ok(done.poll(10, TimeUnit.SECONDS)).getResultData().size());

        Map<DbAccessRequest, DbAccessResponseHandler> updates = new LinkedHashMap<DbAccessRequest, DbAccessResponseHandler>();
        updates.put(request("update t_shard set v='z' where id = 1", "1"), handler);
        // true asks for the update batch to run as a transaction; one handler call with one
        // affected row is expected.
        dbas.submitUpdateBatch(updates, true);
        assertEquals(1, ok(done.poll(10, TimeUnit.SECONDS)).affectedRows());
    }

    @Test
    public void primarySubInsertSharesTheKeyAndRollsBackTogether() {
        // #pid# in each sub-insert stands for the key generated by the primary insert, so both
        // items point at the new order; the join on o.id confirms it. All three statements go to
        // the node of factor "0".
        DbAccessResponse res = ok(dbas.executePriSubInsert("insert into t_order (title) values ('o1')",
                Arrays.asList("insert into t_order_item (order_id, sku) values (#pid#, 'a')",
                        "insert into t_order_item (order_id, sku) values (#pid#, 'b')"), "0"));
        assertNotNull(res);
        List<Map<String, ?>> items = ok(dbas.executeQuery(
                "select i.sku from t_order_item i join t_order o on o.id = i.order_id where o.title = 'o1'", "0")).getResultData();
        assertEquals(2, items.size());

        // The second sub-insert sets sku to null, which the not null column refuses; the whole
        // group must roll back, so no order o2 exists and the item count stays at the two from o1.
        DbAccessResponse failed = dbas.executePriSubInsert("insert into t_order (title) values ('o2')",
                Arrays.asList("insert into t_order_item (order_id, sku) values (#pid#, 'a')",
                        "insert into t_order_item (order_id, sku) values (#pid#, null)"), "0");
        assertFalse(failed.isSuccess());
        assertNotNull(failed.getException());
        assertEquals(0, ok(dbas.executeQuery("select id from t_order where title = 'o2'", "0")).getResultData().size());
        assertEquals(2, ok(dbas.executeQuery("select id from t_order_item", "0")).getResultData().size());
    }

    @Test
    public void connectServiceHandsOutNodeConnectionsAndFailsOverToTheMaster() throws Exception {
        DbConnectService dbcs = ServiceFactory.getServiceFactory("test").getDbConnectService();
        // Factor "3" locates node 1, whose write pool alias is ecp_db1.
        assertEquals("ecp_db1", dbcs.getWritePoolAlias("3"));
        // "w" asks for the write profile of every node; the test does not rely on their order, so
        // both aliases are compared as a set.
        List<DbConnectProfile> masters = dbcs.getConnectProfiles("w");
        assertEquals(new HashSet<String>(Arrays.asList("ecp_db0", "ecp_db1")),
                new HashSet<String>(Arrays.asList(masters.get(0).getDbPoolAlias(), masters.get(1).getDbPoolAlias())));
        for (DbConnectProfile p : masters) {
            p.getConnection().close();
        }
        DbConnectProfile profile = dbcs.getConnectProfile("ecp_db0");
        // isValid takes its timeout in seconds.
        assertTrue(profile.getConnection().isValid(5));
        profile.getConnection().close();

        // Under resource "failover", a read on node "0" must end on ecp_db0, the master pool, and
        // a query through that resource's access service must still succeed.
        DbConnectService failover = ServiceFactory.getServiceFactory("failover").getDbConnectService();
        DbConnectProfile read = failover.getConnectProfile("r", "0");
        assertEquals("ecp_db0", read.getDbPoolAlias());
        read.getConnection().close();
        ok(ServiceFactory.getServiceFactory("failover").getDbAccessService().executeQuery("select 1 one", "0"));
    }

    @Test
    public void writesFailWhenTheMasterIsUnreachable() {
        // Resource "masterdown" cannot reach its master, and every write path must report failure
        // rather than throw: the helper transaction returns false, and the transactional batch and
        // the primary-sub insert return failed responses carrying an exception.
        ServiceFactory down = ServiceFactory.getServiceFactory("masterdown");
        DbAccessService downDbas = down.getDbAccessService();
        assertFalse(down.getDbAccessHelper().procTransaction(new DbTransBuffer().append("delete from t_shard"), true));

        Map<String, DbAccessRequest> tx = new LinkedHashMap<String, DbAccessRequest>();
        tx.put("insert", request("insert into t_shard values (9,'i')", "9"));
        DbAccessResponse res = downDbas.executeUpdateBatch(tx, true).get("insert");
        assertFalse(res.isSuccess());
        assertNotNull(res.getException());

        DbAccessResponse priSub = downDbas.executePriSubInsert("insert into t_order (title) values ('o3')",
                Arrays.asList("insert into t_order_item (order_id, sku) values (#pid#, 'a')"), "0");
        assertFalse(priSub.isSuccess());
        assertNotNull(priSub.getException());
    }
}
