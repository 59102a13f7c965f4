/*
 * Exercises the distributed cache of resource "test" against a running memcached: set, get and
 * delete, expiry, misses filled by a loader, multi-key reads, compare-and-set and get-and-set,
 * concurrent compare-and-set from several threads, and choosing the no-operation implementation
 * through a config property. Every key starts with a per-instance random prefix, so test methods
 * and runs that share the server never read each other's entries. One test changes the shared
 * local config properties map and restores it in a finally block.
 */
package com.dratanix.ecp.paas.impl.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dratanix.ecp.paas.core.cache.DistributedCacheService;
import com.dratanix.ecp.paas.impl.ServiceFactory;
import com.dratanix.ecp.paas.impl.cache.distributed.NoOperationMemcachedServiceImpl;
import com.dratanix.ecp.paas.impl.locate.FwLocalConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The cache of resource "test" on the memcached started by scripts/services.sh.
 */
public class DistributedCacheServiceTest {

    /**
     * Looked up from the factory for resource "test"; every test except the no-operation one works
     * through this instance.
     */
    private final DistributedCacheService cache = ServiceFactory.getServiceFactory("test").getDistributedCacheService();

    /**
     * JUnit 4 makes a new instance for each test method, so each method gets its own prefix; the
     * trailing dash keeps it apart from the suffix, as in prefix + 1202.
     */
    private final String prefix = UUID.randomUUID().toString() + "-";

    @Test
    public void setGetDeleteAndExpiry() throws Exception {
        assertTrue(cache.set(prefix + "a", "apple"));
        assertEquals("apple", cache.get(prefix + "a"));
        assertTrue(cache.delete(prefix + "a"));
        assertNull(cache.get(prefix + "a"));

        // The expiry 1000 is taken here as milliseconds: the 2100 ms sleep leaves a margin beyond
        // it before the entry is expected to be gone.
        cache.set(prefix + "short", 42, 1000);
        // get is generic in its return type, so the <Integer> witness makes it return Integer,
        // which the cast then unboxes.
        assertEquals(42, (int) cache.<Integer> get(prefix + "short"));
        Thread.sleep(2100);
        assertNull(cache.get(prefix + "short"));
    }

    @Test
    public void loaderFillsAMissOnly() {
        // Counts loader calls; the second get of the same key must not raise it, which is how the
        // test tells a hit served from the cache from a reload.
        final AtomicInteger loads = new AtomicInteger();
        Callable<String> loader = new Callable<String>() {
            @Override
            public String call() {
                return "loaded-" + loads.incrementAndGet();
            }
        };
        assertEquals("loaded-1", cache.get(prefix + "lazy", loader));
        assertEquals("loaded-1", cache.get(prefix + "lazy", loader));
        // A different key misses again, so the loader runs a second time; 60000 is the expiry
        // stored with the loaded value.
        assertEquals("loaded-2", cache.get(prefix + "lazy-exp", loader, 60000));
        assertEquals(2, loads.get());
    }

    @Test
    public void getMultiAlsoPastTheSplitThreshold() {
        List<String> keys = new ArrayList<String>();
        // Writes 1203 entries, enough to pass the split threshold the test name refers to; each
        // value is its own index, so key prefix + 1202 holds 1202.
        for (int i = 0; i < 1203; i++) {
            keys.add(prefix + i);
            cache.set(prefix + i, i);
        }
        Map<String, Object> found = cache.getMulti(keys);
        assertEquals(1203, found.size());
        assertEquals(1202, found.get(prefix + 1202));
        // A two-key sublist checks the small request that stays below the threshold.
        assertEquals(2, cache.getMulti(keys.subList(0, 2)).size());
    }

    @Test
    public void compareAndSetAndGetAndSet() {
        cache.set(prefix + "v", "one");
        // The expected value "other" does not match the stored "one", so this must fail and leave
        // the value as it was, which lets the next call succeed.
        assertFalse(cache.compareAndSet(prefix + "v", "other", "two"));
        assertTrue(cache.compareAndSet(prefix + "v", "one", "two"));
        assertEquals("two", cache.getAndSet(prefix + "v", "three"));
        assertEquals("three", cache.get(prefix + "v"));
    }

    @Test
    public void concurrentCompareAndSetsEachApplyOnce() throws Exception {
        final String key = prefix + "counter";
        cache.set(key, 0);
        // Four threads each add 1 fifty times through a read then compare-and-set loop; 4 x 50 =
        // 200 holds only if no increment is lost between a get and its compareAndSet.
        Thread[] clients = new Thread[4];
        for (int t = 0; t < clients.length; t++) {
            clients[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 50; i++) {
                        Integer v;
                        do {
                            // Re-read after each failed compare-and-set, because another thread
                            // changed the value in between.
                            v = cache.get(key);
                        } while (!cache.compareAndSet(key, v, v + 1));
                    }
                }
            });
            clients[t].start();
        }
        for (Thread client : clients) {
            client.join();
        }
        assertEquals(200, (int) cache.<Integer> get(key));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void propertySelectsTheNoOperationCache() {
        // Changes the live properties map of the local config singleton; the finally block removes
        // the entry again so later lookups do not see it.
        Map<String, Object> properties = FwLocalConfig.getInstance().getValue("properties");
        properties.put("distributed_cache_service", NoOperationMemcachedServiceImpl.class.getName());
        try {
            // Resource "noop" is requested nowhere else in this class, so its service is looked up
            // while the property is in place.
            DistributedCacheService noop = ServiceFactory.getServiceFactory("noop").getDistributedCacheService();
            assertTrue(noop instanceof NoOperationMemcachedServiceImpl);
            noop.set(prefix + "n", "x");
            // The no-operation cache accepts the set but still returns null on get.
            assertNull(noop.get(prefix + "n"));
        } finally {
            properties.remove("distributed_cache_service");
        }
    }
}
