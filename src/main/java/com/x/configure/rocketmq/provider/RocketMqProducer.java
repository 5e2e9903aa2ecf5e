/*
 * Turns arbitrary objects into RocketMQ messages and passes them to SimpleProducer in one of four
 * delivery modes (orderly, synchronous, asynchronous and one-way), plus a batch send. Each payload
 * is the object serialized by fastjson to a JSON string and encoded as UTF-8. A non-empty key
 * becomes the message keys. Failures in the single-message modes arrive as SimpleProducer's
 * MQException. The batch path catches any exception and throws a new MQException of its own.
 */
package com.x.configure.rocketmq.provider;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.maihaoche.starter.mq.MQException;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * @description: RocketMQ消息生产者
 */
@Component
public class RocketMqProducer {
    private static final Logger log = LoggerFactory.getLogger(RocketMqProducer.class);

    @Autowired
    private SimpleProducer producer;

    /**
     * 顺序消息
     * @param topic
     * @param tag
     * @param o
     * @param hashKey
     * @param key
     */
    public void syncSendOrderly(String topic, String tag, Object o, String hashKey, String key) {
        // The message body is the fastjson text of o in UTF-8 bytes, so consumers must parse JSON
        // back into their own type.
        Message msg = new Message(topic, tag,
                JSON.toJSONString(o).getBytes(Charset.forName("UTF-8")));
        // Null or empty keys leave the message keys unset rather than setting an empty value.
        if (StringUtils.isNotEmpty(key)) {
            msg.setKeys(key);
        }
        // Messages with the same hashKey land on the same queue; a null or empty hashKey makes
        // SimpleProducer fall back to a plain synchronous send.
        producer.syncSendOrderly(msg, hashKey);
    }

    /**
     * 同步消息
     *
     * @param topic
     * @param tag
     * @param o
     * @param key
     */
    public void syncSend(String topic, String tag, Object o, String key) {
        Message msg = new Message(topic, tag,
                JSON.toJSONString(o).getBytes(Charset.forName("UTF-8")));
        if (StringUtils.isNotEmpty(key)) {
            msg.setKeys(key);
        }
        producer.syncSend(msg);
    }

    /**
     * 异步消息
     * @param topic
     * @param tag
     * @param o
     * @param key
     */
    public void asyncSend(String topic, String tag, Object o, String key) {
        Message msg = new Message(topic, tag,
                JSON.toJSONString(o).getBytes(Charset.forName("UTF-8")));
        if (StringUtils.isNotEmpty(key)) {
            msg.setKeys(key);
        }

        // Failures reported later through the callback are only logged and never reach the caller;
        // only errors raised by the send call itself propagate as MQException.
        producer.asyncSend(msg, new SendCallback() {

            @Override
            public void onSuccess(SendResult sendResult) {
                if (log.isDebugEnabled()) {
                    log.debug("Send Message Async \"sendResult\" {}", JSON.toJSONString(sendResult));
                }
            }

            @Override
            public void onException(Throwable throwable) {
                log.error(String.format("RocketMqServiceImpl.asyncSend[发送异步消息出错] topic:%s, tag:%s, key:%s",
                        topic, tag, key), throwable);
            }
        });
    }

    /**
     * 单向消息
     * @param topic
     * @param tag
     * @param o
     * @param key
     */
    public void sendOneWay(String topic, String tag, Object o, String key) {
        Message msg = new Message(topic, tag,
                JSON.toJSONString(o).getBytes(Charset.forName("UTF-8")));
        if (StringUtils.isNotEmpty(key)) {
            msg.setKeys(key);
        }
        // One-way sends wait for no broker reply, so the caller gets no confirmation that the
        // message was stored.
        producer.sendOneWay(msg);
    }

    public <T> SendResult syncSend(String topic, String tag, List<T> objects) {
        // Uses a default timeout of 10000 ms.
        return syncSend(topic, tag, objects, 10000);
    }

    /**
     * 发送批量消息
     *
     * @param topic
     * @param tag
     * @param objects
     * @param timeOut
     * @param <T>
     * @return
     */
    public <T> SendResult syncSend(String topic, String tag, List<T> objects, long timeOut) {
        try {
            List<Message> messages = Lists.newArrayList();
            for (T obj : objects) {
                // Every message in the batch shares the same topic and tag, and none gets keys.
                Message msg = new Message(topic, tag,
                        JSON.toJSONString(obj).getBytes(Charset.forName("UTF-8")));
                messages.add(msg);
            }
            return producer.syncSend(messages, timeOut);
        } catch (Exception e) {
            // Any exception is logged and rethrown as a new MQException carrying only this text.
            // That includes the MQException SimpleProducer throws, and a null list failing in the
            // loop above.
            String msg = String.format("批量消息发送失败 exception:%s", e.getMessage());
            log.error(msg, e);
            // 抛出异常，交由调用方处理
            throw new MQException(msg);
        }
    }

}
