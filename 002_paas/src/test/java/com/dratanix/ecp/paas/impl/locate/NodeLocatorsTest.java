/*
 * Tests three node locators, each built from a map of node number to Node: mod, number range and
 * consistent hash. The nodes are anonymous instances with no services and are compared only by
 * identity with assertSame, so each assertion checks which map entry a key string selects.
 */
package com.dratanix.ecp.paas.impl.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dratanix.ecp.paas.core.locate.Node;
import com.dratanix.ecp.paas.core.locate.NodeLocator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class NodeLocatorsTest {

    /**
     * Each call makes a distinct instance, so identity alone tells the nodes apart.
     */
    private static Node node() {
        return new Node<Object>() {
            public Object selectWritableService() {
                return null;
            }

            public Object selectReadableService() {
                return null;
            }
        };
    }

    private static Map<Long, Node> nodes(long... numbers) {
        Map<Long, Node> nodes = new HashMap<Long, Node>();
        for (long n : numbers) {
            nodes.put(n, node());
        }
        return nodes;
    }

    @Test
    public void modPicksKeyModuloNodeCount() {
        Map<Long, Node> nodes = nodes(0, 1, 2);
        NodeLocator locator = NodeLocators.newModLocator(nodes);
        // 7 mod 3 = 1 and 9 mod 3 = 0; a non-numeric key such as user-42 must still map to the
        // same node on every call.
        assertSame(nodes.get(1L), locator.locate("7"));
        assertSame(nodes.get(0L), locator.locate("9"));
        assertSame(locator.locate("user-42"), locator.locate("user-42"));
    }

    @Test
    public void rangPicksGreatestStartNotAboveKey() {
        // Node numbers act as range starts: 99 falls in [0, 100), 100 starts node 100 exactly, and
        // 5000 lies past the last start, 1000.
        Map<Long, Node> nodes = nodes(0, 100, 1000);
        NodeLocator locator = NodeLocators.newNumberRangeLocator(nodes);
        assertSame(nodes.get(0L), locator.locate("99"));
        assertSame(nodes.get(100L), locator.locate("100"));
        assertSame(nodes.get(1000L), locator.locate("5000"));
    }

    @Test
    public void consistentHashMovesOnlyTheKeysOfARemovedNode() {
        Map<Long, Node> nodes = nodes(0, 1, 2);
        // A second ring is built without node 2; for every key that the full ring sends to node 0
        // or 1, the reduced ring must agree, so only node 2's keys may move.
        NodeLocator full = NodeLocators.newConsistentHashLocator(nodes);
        Map<Long, Node> fewer = new HashMap<Long, Node>(nodes);
        fewer.remove(2L);
        NodeLocator reduced = NodeLocators.newConsistentHashLocator(fewer);
        Set<Node> used = new HashSet<Node>();
        for (int i = 0; i < 1000; i++) {
            Node n = full.locate("key" + i);
            used.add(n);
            if (n != nodes.get(2L)) {
                assertSame(n, reduced.locate("key" + i));
            }
        }
        // All three nodes are used by the 1000 keys, which rules out a ring that sends every key
        // to one node and so passes the check above trivially.
        assertEquals(3, used.size());
    }
}
