/*
 * Starts a SubscribeThread by hand against a running center and, once it is receiving, points it
 * at the same address again. It then changes the config file and expects the config's listener to
 * hear the new value within 5 s. setUp gives the factory's own subscriber another port, so the
 * push can arrive only through this thread.
 */
package com.github.weltefen;

import com.github.weltefen.subscriber.SubscribeThread;

import configcenter.ConfigCenter;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A subscriber of its own, on the stand-in's pushes, that is pointed at a server while it receives.
 */
class SubscribeTest {
    @TempDir
    static Path root;

    @Test
    void resetServerWhileReceivingLosesNoPush() throws Exception {
        int httpPort = TestSupport.freePort();
        int zeroPort = TestSupport.freePort();
        TestSupport.setUp(root, httpPort, TestSupport.freePort());
        Path config = root.resolve("center/high/reset");
        TestSupport.write(config, "v=1");
        ConfigCenter server = new ConfigCenter(root.resolve("center"), httpPort, zeroPort);
        try {
            List<String> heard = new CopyOnWriteArrayList<>();
            ConfigFactory.getInstance().getConfig("reset", i -> heard.add(i.get("v")));
            SubscribeThread subscriber = new SubscribeThread();
            subscriber.resetServer("tcp://127.0.0.1:" + zeroPort);
            new Thread(subscriber).start();
            // Gives the subscription one second to connect before it is reset.
            Thread.sleep(1000);
            subscriber.resetServer("tcp://127.0.0.1:" + zeroPort);
            TestSupport.write(config, "v=2");
            TestSupport.await(5, () -> heard.contains("2"));
        } finally {
            server.stop();
        }
    }
}
