/*
 * Tests Redis publish/subscribe against a live server. Each test registers named subscribers
 * through SubscriberManager with an Inbox handler that queues incoming messages. It publishes
 * through one shared Publisher and reads each queue with a timeout. Before publishing, the test
 * waits until the subscribe-center set holds the "subscriber/channel" entry. The last test reads
 * the private write pool by reflection to check that connections come back after the server kills
 * subscribed clients.
 */
package com.dratanix.ecp.paas.impl.mq.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dratanix.ecp.paas.core.mq.redis.ISubscriber;
import com.dratanix.ecp.paas.core.mq.redis.SubscribeHandler;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * Publish/subscribe on the Redis started by scripts/services.sh (localhost:6379 by jedis.config.xml).
 */
public class RedisPubSubTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own random channel,
     * and subscriber names built from it don't clash either.
     */
    private final String channel = "ch-" + UUID.randomUUID();

    private final Publisher publisher = new Publisher();

    private static class Inbox implements SubscribeHandler {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

        @Override
        public void receiveMessage(String channel, String message) {
            messages.add(message);
        }

        String next() throws InterruptedException {
            // Returns null after 10 seconds with no message, so a missing delivery fails the
            // following assertion instead of blocking until the test timeout.
            return messages.poll(10, TimeUnit.SECONDS);
        }
    }

    private static boolean registered(String subscriber, String channel) {
        Jedis jedis = JedisPoolFactory.getWritableConnection();
        try {
            // A subscription counts as registered when the subscribe-center set holds the member
            // "subscriber/channel". The borrowed connection goes back to the pool in the finally
            // block, even if the query throws.
            return jedis.sismember(RedisMQConsts.SUBSCRIBE_CENTER_KEY, subscriber + "/" + channel);
        } finally {
            JedisPoolFactory.closeWriableConnection(jedis);
        }
    }

    private ISubscriber subscribe(String name, Inbox inbox) throws InterruptedException {
        ISubscriber subscriber = SubscriberManager.registerSubscriber(name, inbox);
        subscriber.subscribe(channel);
        // Polls at most 100 times with 50 ms sleeps, about 5 seconds. The subscriber is returned
        // either way, and a registration that never appears shows up as a later assertion failure.
        for (int i = 0; i < 100 && !registered(name, channel); i++) {
            Thread.sleep(50);
        }
        return subscriber;
    }

    private static int poolConnectionsInUse() throws Exception {
        Field pool = JedisPoolFactory.class.getDeclaredField("writeJedisPool");
        pool.setAccessible(true);
        // getNumActive counts the connections currently borrowed from the static write pool.
        return ((JedisPool) pool.get(null)).getNumActive();
    }

    // five subscribers, each holding a pool connection while it is subscribed
    @Test(timeout = 60000)
    public void everySubscriberReceivesUntilItUnsubscribes() throws Exception {
        Inbox first = new Inbox();
        Inbox second = new Inbox();
        subscribe(channel + "-a", first);
        ISubscriber b = subscribe(channel + "-b", second);
        List<Inbox> more = new ArrayList<Inbox>();
        for (int i = 0; i < 3; i++) {
            more.add(new Inbox());
            subscribe(channel + "-more" + i, more.get(i));
        }

        publisher.publish(channel, "hello");
        // The map arrives as its JSON text, as the assertions below expect.
        publisher.publish(channel, Collections.singletonMap("n", 1));
        assertEquals("hello", first.next());
        assertEquals("{\"n\":1}", first.next());
        assertEquals("hello", second.next());
        assertEquals("{\"n\":1}", second.next());
        // The three extra subscribers are only checked for the first message; the second stays
        // unread in their queues.
        for (Inbox inbox : more) {
            assertEquals("hello", inbox.next());
        }

        // Jedis sends the unsubscribe on the connection whose thread flushes it before each read: let that
        // thread get back to reading first
        Thread.sleep(300);
        b.unSubscribe(channel);
        // Waits for the registry entry of subscriber b to disappear, so that "after" is published
        // only once the unsubscribe has taken effect.
        for (int i = 0; i < 100 && registered(channel + "-b", channel); i++) {
            Thread.sleep(50);
        }
        publisher.publish(channel, "after");
        assertEquals("after", first.next());
        // Both earlier messages were already taken from this queue, so anything arriving within
        // 500 ms could only be "after".
        assertNull(second.messages.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void closeEndsTheSubscription() throws Exception {
        Inbox inbox = new Inbox();
        String name = channel + "-c";
        subscribe(name, inbox);
        // Closing the channel through the publisher must also remove this subscriber's registry
        // entry.
        publisher.close(channel);
        for (int i = 0; i < 100 && registered(name, channel); i++) {
            Thread.sleep(50);
        }
        assertFalse(registered(name, channel));
        publisher.publish(channel, "ignored");
        assertNull(inbox.messages.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test(timeout = 60000)
    public void concurrentPublishesThroughOnePublisherAllArrive() throws Exception {
        Inbox inbox = new Inbox();
        subscribe(channel + "-d", inbox);
        // Four threads publishing 25 messages each gives 100 messages. Every thread sends the same
        // texts m0 to m24, so only the count is checked, not the content or order.
        Thread[] publishers = new Thread[4];
        for (int t = 0; t < publishers.length; t++) {
            publishers[t] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < 25; i++) {
                        publisher.publish(channel, "m" + i);
                    }
                }
            });
            publishers[t].start();
        }
        for (Thread t : publishers) {
            t.join();
        }
        for (int i = 0; i < 100; i++) {
            assertNotNull(inbox.next());
        }
    }

    @Test(timeout = 60000)
    public void aSubscriberOnTwoChannelsGivesItsConnectionsBackWhenItsConnectionDrops() throws Exception {
        Inbox inbox = new Inbox();
        String name = channel + "-e";
        // The same subscriber object takes a second channel, so one subscriber handles two
        // channels.
        subscribe(name, inbox).subscribe(channel + "-2");
        for (int i = 0; i < 100 && !registered(name, channel + "-2"); i++) {
            Thread.sleep(50);
        }
        publisher.publish(channel, "one");
        publisher.publish(channel + "-2", "two");
        assertEquals("one", inbox.next());
        assertEquals("two", inbox.next());

        Jedis jedis = JedisPoolFactory.getWritableConnection();
        try {
            for (String client : jedis.clientList().split("\n")) {
                // Client lines with a non-zero sub= count are connections in subscribe mode. The
                // second space-separated field, minus its "addr=" prefix, is the address passed to
                // CLIENT KILL.
                if (client.matches(".* sub=[1-9].*")) {
                    jedis.clientKill(client.split(" ")[1].substring("addr=".length()));
                }
            }
        } finally {
            JedisPoolFactory.closeWriableConnection(jedis);
        }
        // Waits until every borrowed connection is back in the pool, including the ones the killed
        // subscriber held.
        for (int i = 0; i < 100 && poolConnectionsInUse() > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, poolConnectionsInUse());
        // Publishing after the drop only has to complete without throwing.
        publisher.publish(channel, "after the drop");
    }
}
