package com.x;

import java.io.File;
import java.nio.file.Files;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.springframework.util.FileSystemUtils;

/**
 * The real Apache RocketMQ name server (127.0.0.1:9876) and broker (127.0.0.1:10911), run in this
 * JVM for the tests and for a manual run; the broker keeps its data in a new temporary folder.
 */
public class LocalRocketMq {

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Without it the broker registers in the old format and the name server records no topics.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, Integer.toString(MQVersion.CURRENT_VERSION));
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(9876);
        NamesrvController namesrv = new NamesrvController(new NamesrvConfig(), namesrvNetty);
        namesrv.initialize();
        namesrv.start();

        File store = Files.createTempDirectory("rocketmq-store").toFile();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FileSystemUtils.deleteRecursively(store)));
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.getPath());
        storeConfig.setStorePathCommitLog(new File(store, "commitlog").getPath());
        storeConfig.setMappedFileSizeCommitLog(16 * 1024 * 1024);
        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setNamesrvAddr("127.0.0.1:9876");
        brokerConfig.setBrokerIP1("127.0.0.1");
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(10911);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        if (!broker.initialize()) {
            throw new IllegalStateException("broker did not initialize");
        }
        broker.start();
        // Topics are created on first send once the name server knows the broker's TBW102 topic.
        while (namesrv.getRouteInfoManager().pickupTopicRouteData("TBW102") == null) {
            Thread.sleep(100);
        }
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("RocketMQ name server on 127.0.0.1:9876, broker on 127.0.0.1:10911");
        Thread.currentThread().join();
    }

}
