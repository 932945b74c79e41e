/*
 * Runs a ConfigCenter on free loopback ports over a folder with profile subfolders high and low.
 * The tests check that startup replaces an outdated local copy, that a config with no local copy
 * is fetched and saved, and that pushed changes, profile priority and deletions reach the client.
 * All tests share one server and the single ConfigFactory, so the server is started before the
 * factory is first touched.
 */
package com.github.weltefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.github.weltefen.api.IChangeableConfig;

import configcenter.ConfigCenter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Startup sync, fetch and pushes through the config center stand-in on loopback.
 */
class CenterTest {
    @TempDir
    static Path root;
    static Path configs;
    static Path center;
    static ConfigCenter server;
    static long started;

    @BeforeAll
    static void setUp() throws Exception {
        int httpPort = TestSupport.freePort();
        int zeroPort = TestSupport.freePort();
        // Sets the constants and system properties before ConfigFactory loads, because its class
        // initializer reads the push address only once.
        configs = TestSupport.setUp(root, httpPort, zeroPort);
        center = root.resolve("center");
        TestSupport.write(center.resolve("high/synced"), "v=center");
        // A local copy that differs from the center's file, so the test can see startup overwrite
        // it.
        TestSupport.write(configs.resolve("synced"), "v=old");
        TestSupport.write(center.resolve("high/fetched"), "v=1");
        TestSupport.write(center.resolve("high/pushed"), "v=1");
        // "both" exists in high and in low. With priority high,low the center answers from high,
        // so a change in low must not alter what the client holds.
        TestSupport.write(center.resolve("high/both"), "v=high");
        TestSupport.write(center.resolve("low/both"), "v=low");
        // "gone" exists only in low, so it gets profile low; the push test deletes it.
        TestSupport.write(center.resolve("low/gone"), "v=1");
        server = new ConfigCenter(center, httpPort, zeroPort);
        // Touching the factory runs its class initializer; started marks the time from which the
        // subscriber's delay is measured.
        ConfigFactory.getInstance();
        started = System.nanoTime();
    }

    @AfterAll
    static void tearDown() {
        server.stop();
    }

    @Test
    void startupSyncTakesCenterCopy() throws Exception {
        assertEquals("v=center", Files.readString(configs.resolve("synced")));
        assertEquals("center", ConfigFactory.getConfig("synced").get("v"));
    }

    @Test
    void fetchesConfigWithoutLocalCopy() throws Exception {
        IChangeableConfig config = ConfigFactory.getConfig("fetched");
        assertEquals("1", config.get("v"));
        assertEquals("high", config.getProfile());
        assertEquals("v=1", Files.readString(configs.resolve("fetched")));
    }

    @Test
    void pushesReachSubscriber() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        ConfigFactory.getInstance().getConfig("pushed", i -> heard.add(i.get("v")));
        IChangeableConfig both = ConfigFactory.getConfig("both");
        IChangeableConfig gone = ConfigFactory.getConfig("gone");
        assertEquals("low", gone.getProfile());
        // the subscriber connects 30 s after the factory's first use
        Thread.sleep(Math.max(0, 33_000 - (System.nanoTime() - started) / 1_000_000));

        // The sleep above lasts until 33 s after setUp, 3 s past the subscriber's start; for
        // example it is 28 s when 5 s have already passed. Files change only after that, because a
        // ZeroMQ publisher drops messages that no subscriber is connected to receive.
        TestSupport.write(center.resolve("high/pushed"), "v=2");
        TestSupport.write(center.resolve("low/both"), "v=low2");
        Files.delete(center.resolve("low/gone"));

        // Polls for up to 20 s, because the pushes and the client's follow-up calls to the center
        // arrive on other threads.
        TestSupport.await(20, () -> heard.contains("2") && server.calls.contains("report pushed high")
                && Collections.frequency(server.calls, "reload both") == 2 && gone.getContent().length == 0);
        assertEquals("v=2", Files.readString(configs.resolve("pushed")));
        // answer takes the first profile holding the file, so after the change in low the client
        // still holds high's value.
        assertEquals("high", both.get("v"));
        assertEquals("high", both.getProfile());
        // A deleted config also loses its local copy.
        assertFalse(Files.exists(configs.resolve("gone")));
    }
}
