/*
 * Runs producers and consumers of the RabbitMQ resources "test" and "durable" end to end. A
 * consumer blocks inside its consume call, so each one runs on a daemon thread and hands messages
 * to a Collector, whose queue the test thread drains with a ten-second wait per message. Exchanges
 * and queues get random names, so tests and runs do not share broker state. The direct and
 * broadcast helpers run once per resource. Further tests check that a consumer stops when
 * interrupted or when its durable queue is deleted, and that a declaration the broker refuses
 * fails the call without leaving a connection open.
 */
package com.dratanix.ecp.paas.impl.mq.rabbitMQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dratanix.ecp.commons.helper.BaseRuntimeException;
import com.dratanix.ecp.paas.core.mq.ConsumerHandler;
import com.dratanix.ecp.paas.core.mq.MqConsumerService;
import com.dratanix.ecp.paas.core.mq.MqProducerService;
import com.dratanix.ecp.paas.impl.ServiceFactory;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Producer and consumer services of resources "test" (durable false) and "durable" on the RabbitMQ started by
 * scripts/services.sh.
 */
public class RabbitMqServiceTest {

    /**
     * Payload type, passed to the consumers as Order.class; take casts each received element to
     * it.
     */
    public static class Order {
        private int id;

        private String item;

        public Order() {
        }

        Order(int id, String item) {
            this.id = id;
            this.item = item;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getItem() {
            return item;
        }

        public void setItem(String item) {
            this.item = item;
        }
    }

    /** Collects what a consumer hands over; the consumer reuses its list, so the elements are copied. */
    private static class Collector implements ConsumerHandler {
        /**
         * The consumer thread adds to this queue while the test thread waits in poll or checks
         * isEmpty.
         */
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        @Override
        public <T> void onConsume(String uuid, List<T> msg) {
            received.addAll(msg);
        }

        /**
         * Takes n messages in arrival order, formatted id:item, so Order(3, "jam") gives "3:jam";
         * a message that does not arrive within ten seconds leaves null in its place, and the list
         * comparison then shows which one is missing.
         */
        List<String> take(int n) throws InterruptedException {
            List<String> items = new ArrayList<String>();
            for (int i = 0; i < n; i++) {
                Order o = (Order) received.poll(10, TimeUnit.SECONDS);
                items.add(o == null ? null : o.getId() + ":" + o.getItem());
            }
            return items;
        }
    }

    private static Thread startConsumer(Runnable consumer) {
        Thread t = new Thread(consumer);
        // A daemon thread, so a consumer still blocked when the tests end does not keep the JVM
        // running.
        t.setDaemon(true);
        t.start();
        return t;
    }

    /**
     * Counts live threads whose names match the RabbitMQ Java client's connection threads, taken
     * as the number of open broker connections.
     */
    private static int brokerConnections() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("AMQP Connection")) {
                n++;
            }
        }
        return n;
    }

    private void direct(String resourceId) throws Exception {
        final MqConsumerService consumer = ServiceFactory.getServiceFactory(resourceId).getMqConsumerService();
        MqProducerService producer = ServiceFactory.getServiceFactory(resourceId).getMqProducerService();
        final String exchange = "ex-" + UUID.randomUUID();
        final Collector collector = new Collector();

        // This order is sent before the consumer starts and is still expected first, so the send
        // itself must leave a bound queue holding it.
        producer.sendMessage(exchange, "q-" + exchange, "orders", new Order(1, "tea"));
        startConsumer(new Runnable() {
            @Override
            public void run() {
                consumer.consumeDirect(exchange, "q-" + exchange, "orders", Order.class, collector);
            }
        });
        producer.sendMessage(exchange, "q-" + exchange, "orders", new Order(2, "milk"));
        // A list sent in one call arrives as two orders, after milk and in list order.
        producer.sendMessage(exchange, "q-" + exchange, "orders", Arrays.asList(new Order(3, "jam"), new Order(4, "egg")));
        assertEquals(Arrays.asList("1:tea", "2:milk", "3:jam", "4:egg"), collector.take(4));
    }

    private void broadcast(String resourceId) throws Exception {
        MqProducerService producer = ServiceFactory.getServiceFactory(resourceId).getMqProducerService();
        final String exchange = "fan-" + UUID.randomUUID();
        final Collector[] collectors = { new Collector(), new Collector() };
        // Each collector gets its own consumer service and thread.
        for (final Collector c : collectors) {
            final MqConsumerService consumer = ServiceFactory.getServiceFactory(resourceId).getMqConsumerService();
            startConsumer(new Runnable() {
                @Override
                public void run() {
                    consumer.consumeBroadcast(exchange, "unused", "", Order.class, c);
                }
            });
        }
        // a fanout reaches only bound queues: announce until both consumers have bound theirs
        for (int i = 0; i < 100 && (collectors[0].received.isEmpty() || collectors[1].received.isEmpty()); i++) {
            producer.BroadcastMessage(exchange, new Order(0, "hello"));
            Thread.sleep(100);
        }
        // After both collectors have an announcement, a short wait lets late announcements land
        // before the clear, so they are not counted as real messages.
        Thread.sleep(300);
        for (Collector c : collectors) {
            c.received.clear();
        }
        producer.BroadcastMessage(exchange, new Order(5, "news"));
        producer.BroadcastMessage(exchange, Arrays.asList(new Order(6, "sport"), new Order(7, "weather")));
        for (Collector c : collectors) {
            assertEquals(Arrays.asList("5:news", "6:sport", "7:weather"), c.take(3));
            // Nothing beyond the three orders may arrive within 200 ms, which catches duplicate
            // delivery.
            assertNull(c.received.poll(200, TimeUnit.MILLISECONDS));
        }
    }

    @Test
    public void directMessagesReachTheQueueConsumer() throws Exception {
        direct("test");
    }

    @Test
    public void durableDirectMessagesReachTheQueueConsumer() throws Exception {
        direct("durable");
    }

    @Test
    public void broadcastReachesEveryConsumer() throws Exception {
        broadcast("test");
    }

    @Test
    public void durableBroadcastReachesEveryConsumer() throws Exception {
        broadcast("durable");
    }

    @Test
    public void aConsumerEndsWhenInterruptedOrCancelledAndItsDurableQueueOutlivesIt() throws Exception {
        final MqConsumerService consumer = ServiceFactory.getServiceFactory("durable").getMqConsumerService();
        MqProducerService producer = ServiceFactory.getServiceFactory("durable").getMqProducerService();
        final String exchange = "ex-" + UUID.randomUUID();
        final Collector collector = new Collector();
        Runnable consume = new Runnable() {
            @Override
            public void run() {
                consumer.consumeDirect(exchange, "q-" + exchange, "orders", Order.class, collector);
            }
        };
        Thread first = startConsumer(consume);
        producer.sendMessage(exchange, "q-" + exchange, "orders", new Order(1, "tea"));
        assertEquals(Arrays.asList("1:tea"), collector.take(1));
        // Interrupting the consumer thread must end its consume call within five seconds.
        first.interrupt();
        first.join(5000);
        assertFalse(first.isAlive());

        // A separate client connection with the library's default settings checks the broker
        // directly; queueDeclarePassive throws if the queue does not exist, so it proves that the
        // queue with the _durable suffix outlived its consumer.
        Connection broker = new ConnectionFactory().newConnection();
        Channel channel = broker.createChannel();
        channel.queueDeclarePassive("q-" + exchange + "_durable");
        // The second consumer reuses the same collector and queue, so the arrival of milk shows
        // that the surviving queue is consumed again.
        Thread second = startConsumer(consume);
        producer.sendMessage(exchange, "q-" + exchange, "orders", new Order(2, "milk"));
        assertEquals(Arrays.asList("2:milk"), collector.take(1));
        // Deleting the queue from outside must end the second consumer as well.
        channel.queueDelete("q-" + exchange + "_durable");
        second.join(5000);
        assertFalse(second.isAlive());
        broker.close();
    }

    @Test
    public void aDeclareTheBrokerRefusesFailsTheCallAndLeavesNoConnectionOpen() throws Exception {
        MqProducerService producer = ServiceFactory.getServiceFactory("test").getMqProducerService();
        String exchange = "fan-" + UUID.randomUUID();
        // The broadcast declares the exchange as a fanout, so the direct send and direct consume
        // below redeclare it with another type, which the broker refuses.
        producer.BroadcastMessage(exchange, new Order(0, "news"));
        // The baseline is taken after the broadcast, so a connection kept by that call is not
        // counted against the failing calls.
        int open = brokerConnections();
        try {
            producer.sendMessage(exchange, "q-" + exchange, "orders", new Order(1, "tea"));
            fail("a direct send on a fanout exchange");
        } catch (BaseRuntimeException expected) {
        }
        try {
            ServiceFactory.getServiceFactory("test").getMqConsumerService()
                    .consumeDirect(exchange, "q-" + exchange, "orders", Order.class, new Collector());
            fail("a direct consumer on a fanout exchange");
        } catch (BaseRuntimeException expected) {
        }
        // Connection threads can take a moment to end after a close, so the count is polled for up
        // to five seconds before the comparison.
        for (int i = 0; i < 50 && brokerConnections() > open; i++) {
            Thread.sleep(100);
        }
        assertTrue(brokerConnections() <= open);
    }
}
