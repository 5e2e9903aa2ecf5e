/*
 * Runs the project's RocketMQ producer and the @MqProvider annotation against an in-JVM name
 * server and broker, then reads the messages back with a pull consumer. Each test sends to its own
 * topic, so no test counts another's messages. All reads go through receive, which waits for the
 * topic's route and polls until the expected count arrives or 30 seconds pass. It fails the test
 * on any other count.
 */
package com.x.configure.rocketmq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

import com.maihaoche.starter.mq.MQException;
import com.x.Application;
import com.x.LocalRocketMq;
import com.x.configure.rocketmq.annotation.MqProvider;
import com.x.configure.rocketmq.provider.RocketMqProducer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;

@SpringBootTest(classes = Application.class)
@Import(RocketMqJobsTest.Notifier.class)
class RocketMqJobsTest {

    public static class Notifier {
        @MqProvider(topic = "provider", tag = "t", message = "hello", key = "k1")
        public boolean notifyHello() {
            throw new IllegalStateException("the body must not run");
        }

        @MqProvider(topic = "provider-orderly", tag = "t", message = "hello", hashKey = "order-7")
        public String notifyOrderly() {
            throw new IllegalStateException("the body must not run");
        }
    }

    @Autowired
    private RocketMqProducer producer;

    @Autowired
    private Notifier notifier;

    @BeforeAll
    static void startRocketMq() throws Exception {
        // A static flag guards the start, so a second call from another test class reuses the
        // running broker.
        LocalRocketMq.start();
    }

    /** Reads count messages of topic from its first offset with a real consumer. */
    private static List<MessageExt> receive(String topic, int count) throws Exception {
        DefaultLitePullConsumer consumer = new DefaultLitePullConsumer("reader-" + topic);
        consumer.setNamesrvAddr("127.0.0.1:9876");
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.start();
        List<MessageExt> received = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 30000;
        try {
            // fetchMessageQueues throws until the name server has a route for the topic, which
            // exists only after the first send. Retries every 200 ms stop at the same 30-second
            // deadline the polling uses.
            while (consumer.assignment().isEmpty() && System.currentTimeMillis() < deadline) {
                try {
                    consumer.assign(consumer.fetchMessageQueues(topic));
                } catch (Exception noRouteYet) {
                    Thread.sleep(200);
                }
            }
            // Polling also stops at the deadline, and the size assertion below then fails with the
            // messages that did arrive.
            while (received.size() < count && System.currentTimeMillis() < deadline) {
                received.addAll(consumer.poll(500));
            }
        } finally {
            // Shutting down in finally frees the consumer even when assignment or polling throws.
            consumer.shutdown();
        }
        assertThat(received).hasSize(count);
        return received;
    }

    private static String body(MessageExt message) {
        return new String(message.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void syncSendDeliversJsonBodyTagAndKey() throws Exception {
        // The list arrives as the JSON text ["中文",1], and decoding the body as UTF-8 keeps the
        // Chinese text intact.
        producer.syncSend("sync", "t", Arrays.asList("中文", 1), "k1");
        // An empty key is sent as no key, so the consumer sees null keys.
        producer.syncSend("sync", "t", "no key", "");
        assertThat(receive("sync", 2)).extracting(RocketMqJobsTest::body, MessageExt::getTags, MessageExt::getKeys)
                .containsExactlyInAnyOrder(tuple("[\"中文\",1]", "t", "k1"), tuple("\"no key\"", "t", null));
    }

    @Test
    void syncSendOrderlyKeepsOneHashKeyOnOneQueueInOrder() throws Exception {
        for (String o : Arrays.asList("a", "b", "c")) {
            producer.syncSendOrderly("orderly", "t", o, "order-7", "k1");
        }
        producer.syncSendOrderly("orderly", "t", "d", "", "k1");
        List<MessageExt> ordered = receive("orderly", 4);
        // d had an empty hash key, so its queue and position are not fixed. Only a, b and c, which
        // share order-7, must keep send order on one queue.
        ordered.removeIf(m -> body(m).equals("\"d\""));
        assertThat(ordered).extracting(RocketMqJobsTest::body).containsExactly("\"a\"", "\"b\"", "\"c\"");
        assertThat(ordered).extracting(MessageExt::getQueueId).containsOnly(ordered.get(0).getQueueId());
    }

    @Test
    void asyncSendArrives() throws Exception {
        producer.asyncSend("async", "t", "x", "k1");
        assertThat(receive("async", 1)).extracting(RocketMqJobsTest::body, MessageExt::getKeys)
                .containsExactly(tuple("\"x\"", "k1"));
    }

    @Test
    void sendOneWayArrives() throws Exception {
        producer.sendOneWay("oneway", "t", "x", "k1");
        assertThat(receive("oneway", 1)).extracting(RocketMqJobsTest::body, MessageExt::getKeys)
                .containsExactly(tuple("\"x\"", "k1"));
    }

    @Test
    void batchSendDeliversEachObjectAsItsOwnMessage() throws Exception {
        // A list without a key goes out as one batch with a single result, but each element is
        // delivered as its own message.
        assertThat(producer.syncSend("batch", "t", Arrays.asList("x", "y")).getSendStatus())
                .isEqualTo(SendStatus.SEND_OK);
        assertThat(receive("batch", 2)).extracting(RocketMqJobsTest::body, MessageExt::getTags)
                .containsExactlyInAnyOrder(tuple("\"x\"", "t"), tuple("\"y\"", "t"));
    }

    @Test
    void mqProviderSendsInsteadOfRunningTheMethod() throws Exception {
        // true comes back even though the body would throw, and the message, tag and key all come
        // from the annotation.
        assertThat(notifier.notifyHello()).isTrue();
        assertThat(receive("provider", 1)).extracting(RocketMqJobsTest::body, MessageExt::getTags, MessageExt::getKeys)
                .containsExactly(tuple("\"hello\"", "t", "k1"));
        for (int i = 0; i < 3; i++) {
            // A String-returning annotated method yields null, and three calls with hash key
            // order-7 must land on one queue.
            assertThat(notifier.notifyOrderly()).isNull();
        }
        List<MessageExt> ordered = receive("provider-orderly", 3);
        assertThat(ordered).extracting(MessageExt::getQueueId).containsOnly(ordered.get(0).getQueueId());
    }

    @Test
    void failedSendsReachTheCallerAsMqException() {
        // A topic name with a space is rejected, and the error text names the topic, tag and key
        // of the failed send.
        assertThatThrownBy(() -> producer.syncSend("bad topic", "t", "x", "k1"))
                .isInstanceOf(MQException.class)
                .hasMessageContaining("topic:bad topic, tag:t, key:k1");
        // A null batch also surfaces as MQException, which the batch-failure message prefix
        // identifies.
        assertThatThrownBy(() -> producer.syncSend("batch", "t", null))
                .isInstanceOf(MQException.class)
                .hasMessageStartingWith("批量消息发送失败");
    }

}
