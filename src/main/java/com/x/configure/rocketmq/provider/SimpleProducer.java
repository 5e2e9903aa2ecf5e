/*
 * Wraps an injected DefaultMQProducer with send methods that log any exception and convert it to
 * MQException. The exception text names the topic, tags, keys and cause message. Successful
 * one-way, synchronous and orderly sends call doAfterSyncSend, which only logs at debug level.
 * Asynchronous sends skip it and report through the caller's SendCallback instead. Orderly sends
 * choose a queue by hashing the hash key with a shared selector, and an empty hash key falls back
 * to syncSend.
 */
package com.x.configure.rocketmq.provider;

import com.alibaba.fastjson.JSON;
import com.maihaoche.starter.mq.MQException;
import com.maihaoche.starter.mq.annotation.MQProducer;
import com.maihaoche.starter.mq.base.AbstractMQProducer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @description: 简单生产者
 */
@MQProducer
public class SimpleProducer extends AbstractMQProducer {

    private static final Logger log = LoggerFactory.getLogger(SimpleProducer.class);

    @Autowired
    private DefaultMQProducer producer;

    /**
     * The selector takes the absolute hashCode of the hash key modulo the queue count. For
     * example, with 4 queues, a key whose hashCode is 10 always goes to queue 2, which keeps
     * per-key order.
     */
    private static MessageQueueSelector messageQueueSelector = new SelectMessageQueueByHash();

    /**
     * Placeholders are filled in order: topic, tags, keys, exception message. The orderly path
     * prepends a prefix to the same format.
     */
    private static final String ERROR_MSG = "消息发送失败，topic:%s, tag:%s, key:%s exception:%s";

    /**
     * 发送单向消息
     * @param message
     */
    public void sendOneWay(Message message) throws MQException {
        try {
            producer.sendOneway(message);
            // A one-way send yields no SendResult, so the callback receives null for it.
            doAfterSyncSend(message, null);
        } catch (Exception e) {
            String msg = String.format(ERROR_MSG,
                    message.getTopic(), message.getTags(), message.getKeys(), e.getMessage());
            log.error(msg, e);
            // The stack trace appears only in the log above; the thrown MQException carries just
            // the formatted text.
            throw new MQException(msg);
        }
    }

    /**
     * 发送同步消息
     * @param message
     */
    public void syncSend(Message message) throws MQException {
        try {
            // Blocks until the broker replies or the producer's send timeout expires.
            SendResult sendResult = producer.send(message);
            if (log.isDebugEnabled()) {
                log.debug("send rocketmq message, messageId : {}", sendResult.getMsgId());
            }
            doAfterSyncSend(message, sendResult);
        } catch (Exception e) {
            String msg = String.format(ERROR_MSG,
                    message.getTopic(), message.getTags(), message.getKeys(), e.getMessage());
            log.error(msg, e);
            throw new MQException(msg);
        }
    }

    /**
     * 发送顺序消息
     * @param message
     */
    public void syncSendOrderly(Message message, String hashKeys) throws MQException {

        // A null or empty hash key means no ordering is needed, so the message goes through the
        // ordinary synchronous path.
        if (StringUtils.isEmpty(hashKeys)) {
            syncSend(message);
            return;
        }
        try {
            // hashKeys is passed as the selector argument, so it decides which queue receives the
            // message.
            SendResult sendResult = producer.send(message, messageQueueSelector, hashKeys);
            if (log.isDebugEnabled()) {
                log.debug("send rocketmq message orderly, messageId : {}", sendResult.getMsgId());
            }
            doAfterSyncSend(message, sendResult);
        } catch (Exception e) {
            // Same format as the other paths, prefixed to mark an orderly-send failure.
            String msg = String.format("顺序" + ERROR_MSG,
                    message.getTopic(), message.getTags(), message.getKeys(), e.getMessage());
            log.error(msg, e);
            throw new MQException(msg);
        }
    }

    /**
     * 简单的同步消息发送回调
     */
    @Override
    public void doAfterSyncSend(Message message, SendResult sendResult) {
        if (log.isDebugEnabled()) {
            log.debug("Send Message:[\"msg\": {},\"sendResult\": {}]", JSON.toJSONString(message), JSON.toJSONString(sendResult));
        }
    }

    /**
     * 发送异步消息
     * @param message
     * @param sendCallback
     */
    public void asyncSend(Message message, SendCallback sendCallback) throws MQException {
        try {
            // Returns without waiting for the broker; the outcome arrives later in sendCallback,
            // which is why doAfterSyncSend is not called here.
            producer.send(message, sendCallback);
            if (log.isDebugEnabled()) {
                log.debug("Send Message Async \"msg\" : {}", message);
            }
        } catch (Exception e) {
            String msg = String.format(ERROR_MSG,
                    message.getTopic(), message.getTags(), message.getKeys(), e.getMessage());
            log.error(msg, e);
            throw new MQException(msg);
        }
    }

    public SendResult syncSend(List<Message> messages) {
        // Uses a default timeout of 10000 ms.
        return syncSend(messages, 10000);
    }

    /**
     * 发送批量消息，带超时时间
     * @param messages
     * @param timeout
     * @return
     */
    public SendResult syncSend(List<Message> messages, long timeout) {
        try {
            // Sends the whole list as one batch with a single SendResult; RocketMQ requires all
            // messages in a batch to share one topic.
            return producer.send(messages, timeout);
        } catch (Exception e) {
            String msg = String.format("批量消息发送失败 exception:%s", e.getMessage());
            log.error(msg, e);
            // 抛出异常，交由调用方处理
            throw new MQException(msg);
        }
    }

}
