/*
 * Shared test helpers: point the client at chosen ports and a config folder, pick free ports,
 * write files together with their folders, and poll until a condition holds.
 */
package com.github.weltefen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.weltefen.intern.ConfigConstants;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

final class TestSupport {

    /**
     * Points the client at loopback ports, profiles "high,low" and a config folder below root, which it returns.
     */
    static Path setUp(Path root, int cmsPort, int zeroPort) throws IOException {
        // ConfigFactory reads ZERO_ADDRESS only when its class loads, so calling setUp again
        // changes the address only for code that reads it afterwards.
        ConfigConstants.CMS_URL = "http://127.0.0.1:" + cmsPort + "/cs/core";
        ConfigConstants.ZERO_ADDRESS = "tcp://127.0.0.1:" + zeroPort;
        System.setProperty("process.name", "test");
        System.setProperty("process.port", "8080");
        System.setProperty("process.profile", "high,low");
        System.setProperty("config.path", root.resolve("configs").toString());
        // The same folder as config.path, created so tests can write local copies before the
        // factory starts.
        return Files.createDirectories(root.resolve("configs"));
    }

    static int freePort() throws IOException {
        // Port 0 lets the operating system choose a free port; the socket is closed again on
        // return, so the caller can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static void await(int seconds, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms until the condition holds or the deadline passes, then checks once
        // more, so a timeout fails as an assertion. The long literal keeps the product from
        // overflowing int: 75 s is 75,000,000,000 ns.
        long deadline = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private TestSupport() {
    }
}
