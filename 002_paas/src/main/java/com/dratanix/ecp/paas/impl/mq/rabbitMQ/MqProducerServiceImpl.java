/*
 * Publishes messages to RabbitMQ as JSON text and opens a new connection and channel for every
 * call. The public methods wrap a single message in a list where needed. They delegate to the
 * private sendMessage with "fanout" for broadcasts and "direct" otherwise. That method declares
 * the exchange, and for direct mode also the queue and its binding, then publishes the list's
 * elements in order.
 */
package com.dratanix.ecp.paas.impl.mq.rabbitMQ;

import com.dratanix.ecp.commons.helper.Errors;
import com.dratanix.ecp.commons.utils.JsonUtil;
import com.dratanix.ecp.paas.core.mq.MqProducerService;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.MessageProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqProducerServiceImpl extends AbstractMqService implements MqProducerService {
	
	private static Logger logger = LoggerFactory.getLogger(MqProducerServiceImpl.class);
	
	@Override
	public <T> void BroadcastMessage(String exchangeName, T message) {
		List<T> list = new ArrayList<>();
		list.add(message);
		
		sendMessage("fanout", exchangeName, "", "", list);
	}
	
	@Override
	public <T> void BroadcastMessage(String exchangeName, List<T> messageList) {
		sendMessage("fanout", exchangeName, "", "", messageList);
		
	}
	
	@Override
	public <T> void sendMessage(String exchangeName, String queueName, String routeKey, T message) {
		List<T> list = new ArrayList<>();
		list.add(message);
		
		sendMessage("direct", exchangeName, queueName, routeKey, list);
	}
	
	@Override
	public <T> void sendMessage(String exchangeName, String queueName, String routeKey, List<T> messageList) {
		sendMessage("direct", exchangeName, queueName, routeKey, messageList);
	}
	
	/**
	 * 内部方法
	 * 
	 * @param exchangeName
	 * @param exchangeType
	 * @param routeKey
	 * @param messageList
	 */
	private <T> void sendMessage(String exchangeType, String exchangeName, String queueName, String routeKey,
			List<T> messageList) {
		
		Connection connection = null;
		Channel channel = null;
		// Every message is published with the text/plain property set.
		AMQP.BasicProperties messageProperties = MessageProperties.TEXT_PLAIN;
		try {
			connection = connectFactory.newConnection(address);
			channel = connection.createChannel();
			
			if ("direct".equals(exchangeType)) {
				
				// The "_durable" suffix matches the consumer's naming, so both sides reach the
				// same exchange and queue.
				if(durable) {
					exchangeName = exchangeName + "_" + "durable";
					queueName = queueName + "_" + "durable";
				}
				channel.exchangeDeclare(exchangeName, exchangeType, durable);
				// The queue is declared here, so messages sent before any consumer starts still
				// have a bound queue to land in.
				channel.queueDeclare(queueName, durable, false, false, null);
				channel.queueBind(queueName, exchangeName, routeKey);	
			} else if ("fanout".equals(exchangeType)) {
				
				if(durable) {
					exchangeName = exchangeName + "_" + "durable";
				}
				channel.exchangeDeclare(exchangeName, exchangeType, durable);
				// Fanout exchanges ignore the routing key, so it is blanked, and queueName is not
				// used.
				routeKey = "";
			}
			
			// 循环发送消息
			for (T message : messageList) {
				// JSON is encoded with the platform's default charset. An IOException partway
				// through stops the remaining messages and raises E502.
				channel.basicPublish(exchangeName, routeKey, messageProperties, JsonUtil.toJson(message).getBytes());
			}
			
			logger.info("消息发送完成");
			
			// The channel and connection are closed only after every message has been published.
			channel.close();
			connection.close();
		} catch (IOException e) {
			String errorMsg = "创建RabbitMQ连接失败";
			logger.error(errorMsg, e);
			throw Errors.clone(Errors.E502, errorMsg);
		} finally {
			if (connection != null) {
				connection.abort();
			}
		}
		
	}
}
