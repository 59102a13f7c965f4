/*
 * Consumes RabbitMQ messages for one resource and blocks the calling thread for as long as it
 * listens. consumeBroadcast and consumeDirect only choose the exchange type. consumeMessage opens
 * a connection from the inherited factory and addresses, and creatConsumer declares the exchange,
 * queue and binding. The loop then takes deliveries, converts each JSON body into classOfT and
 * passes it to the handler one message at a time. The connection is aborted when the loop ends by
 * exception or interruption.
 */
package com.dratanix.ecp.paas.impl.mq.rabbitMQ;

import com.dratanix.ecp.commons.helper.Errors;
import com.dratanix.ecp.commons.utils.JsonUtil;
import com.dratanix.ecp.commons.utils.StringUtil;
import com.dratanix.ecp.paas.core.mq.ConsumerHandler;
import com.dratanix.ecp.paas.core.mq.MqConsumerService;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConsumerCancelledException;
import com.rabbitmq.client.QueueingConsumer;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 消费者
 *
 * @Title: MqConsumerServiceImpl.java
 */
public class MqConsumerServiceImpl extends AbstractMqService implements MqConsumerService {
	
	private static final Logger logger = Logger.getLogger(MqConsumerServiceImpl.class);
	
	@Override
	public <T> void consumeBroadcast(String exchangeName, String queueName, String routeKey, Class<T> classOfT,
			ConsumerHandler callBack) {
		logger.debug("exchange type: " + "广播");
		logger.debug("exchangeName:" + exchangeName);
		logger.debug("routingKey:" + routeKey);
		logger.debug("queueName:" + queueName);
		
		consumeMessage("fanout", exchangeName, queueName, routeKey, classOfT, callBack);
		
	}
	
	@Override
	public <T> void consumeDirect(String exchangeName, String queueName, String routeKey, Class<T> classOfT,
			ConsumerHandler callBack) {
		logger.debug("exchange type: " + "单播");
		logger.debug("exchangeName:" + exchangeName);
		logger.debug("routingKey:" + routeKey);
		logger.debug("queueName:" + queueName);
		
		consumeMessage("direct", exchangeName, queueName, routeKey, classOfT, callBack);
		
	}
	
	/**
	 * 建立连接并持续监听队列，每收到一条消息即调用回调
	 */
	public <T> void consumeMessage(String exchangeType, String exchangeName, String queueName, String routeKey,
			Class<T> classOfT, ConsumerHandler callBack) {
		Connection connection = null;
		Channel channel = null;
		try {
			connection = connectFactory.newConnection(address);
			channel = connection.createChannel();
			String bodyMsg;
			QueueingConsumer consumer = creatConsumer(exchangeName, queueName, routeKey, connection, channel,
					exchangeType);
			// One list is reused for every message and cleared after each callback, so a handler
			// that keeps it must copy it.
			List<T> list = new ArrayList<>(1);
			// 长期监听的消费方式
			while (true) {
				if (consumer != null) {
					try {
						// nextDelivery blocks until a message arrives.
						QueueingConsumer.Delivery delivery = consumer.nextDelivery();
						// The body is decoded with the platform's default charset.
						bodyMsg = new String(delivery.getBody());
						list.add(JsonUtil.toBean(bodyMsg, classOfT));
						// 请将处理message逻辑写到对应的handler中
						callBack.onConsume(queueName,list);
						list.clear();
					} catch (ShutdownSignalException e) {
						String errorMsg = "RabbitMQ宕机";
						logger.error(errorMsg, e);
						// A broker shutdown or a cancelled consumer ends listening with an E502
						// error, and the finally block aborts the connection.
						throw Errors.clone(Errors.E502, errorMsg);
					} catch (ConsumerCancelledException e) {
						String errorMsg = "RabbitMQ Consumer无效";
						logger.error(errorMsg, e);
						throw Errors.clone(Errors.E502, errorMsg);
					} catch (InterruptedException e) {
						logger.error("", e);
						// 监听线程被中断: 结束监听并关闭连接
						Thread.currentThread().interrupt();
						return;
					}
				}
			}
		} catch (IOException e) {
			String errorMsg = "创建RabbitMQ连接失败";
			logger.error(errorMsg, e);
			throw Errors.clone(Errors.E502, errorMsg);
		} finally {
			if (connection != null) {
				// abort closes the connection and its channel without throwing.
				connection.abort();
			}
		}
	}
	
	/**
	 * 声明队列和绑定关系，并创建消费者
	 */
	private QueueingConsumer creatConsumer(String exchangeName, String queueName, String routingKey,
			Connection connection, Channel channel, String exchangeType) throws IOException {
		if (connection != null && channel != null) {
			AMQP.Queue.DeclareOk declare = null;
			
			// In direct mode with durability on, both names get a "_durable" suffix, so "order"
			// becomes "order_durable". The producer uses the same naming, so both sides meet on
			// the same objects.
			if ("direct".equals(exchangeType)) {
				if(durable) {
					exchangeName = exchangeName + "_" + "durable";
					queueName = queueName + "_" + "durable";
				}
				channel.exchangeDeclare(exchangeName, exchangeType, durable);
				
				declare = channel.queueDeclare(queueName, durable, false, false, null);
				channel.queueBind(queueName, exchangeName, routingKey);
			}
			
			// 若为广播
			else if ("fanout".equals(exchangeType)) {
				if (durable) {
					exchangeName += "_" + "durable";
					channel.exchangeDeclare(exchangeName, exchangeType, true);
					declare = channel.queueDeclare(StringUtil.getUUID(), true, false, true, null);
					queueName = declare.getQueue();
					channel.queueBind(queueName, exchangeName, "");
				} else {
					channel.exchangeDeclare(exchangeName, exchangeType, false);
					declare = channel.queueDeclare();
					queueName = declare.getQueue();
					channel.queueBind(queueName, exchangeName, "");
				}
			}
			
			QueueingConsumer consumer = new QueueingConsumer(channel);
			
			// With autoAck set to true, a message counts as acknowledged on delivery, so a message
			// whose handler throws is not redelivered.
			channel.basicConsume(queueName, true, consumer);
			return consumer;
		}
		// The method returns null only when the connection or channel is null.
		return null;
	}
	
}
