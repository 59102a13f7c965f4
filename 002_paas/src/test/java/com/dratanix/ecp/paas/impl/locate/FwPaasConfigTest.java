/*
 * Reads the local fw.config.xml through FwPaasConfig and checks each level it exposes. A resource
 * names its pool. The pool gives its sharding algorithm, while its nodes come from a separate
 * call. Each node lists its services with master and mapping numbers, and a service id leads to
 * its connection settings. All values come back as strings, such as port "3306". The last
 * assertion expects a system property whose value the config load is to have set.
 */
package com.dratanix.ecp.paas.impl.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class FwPaasConfigTest {

    @Test
    @SuppressWarnings("unchecked")
    public void readsLocalConfigFromFwConfigXml() {
        Map<String, Object> resource = FwPaasConfig.getResourceConfig("test");
        assertEquals("test_db", resource.get("dbPool"));
        assertEquals("test", FwPaasConfig.getResourceEnvironment("test").get("env"));

        Map<String, Object> pool = FwPaasConfig.getPoolConfig("test_db");
        assertEquals("mod", pool.get("algorithm"));
        // The node list is kept out of the pool map and read through getNodeConfig instead.
        assertFalse(pool.containsKey("nodes"));

        Map<String, Object> nodes = FwPaasConfig.getNodeConfig("test_db");
        assertEquals(2, nodes.size());
        // Nodes are keyed by their number as a string; node "1" lists its master service first and
        // its slave after it, and the slave carries mapping number "1".
        Map<String, Object> node1 = (Map<String, Object>) nodes.get("1");
        assertEquals("0", node1.get("masterNo"));
        List<Map<String, Object>> services = (List<Map<String, Object>>) node1.get("services");
        assertEquals("ecp_db1", services.get(0).get("service_id"));
        assertEquals("ecp_db1_slave", services.get(1).get("service_id"));
        assertEquals("1", services.get(1).get("mapping_no"));

        Map<String, Object> service = FwPaasConfig.getServiceConfig("ecp_db0");
        assertEquals("3306", service.get("port"));
        assertEquals("db", service.get("service_type"));

        assertEquals("from-fw-config", System.getProperty("fw.test.property"));
    }
}
