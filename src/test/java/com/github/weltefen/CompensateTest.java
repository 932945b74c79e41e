/*
 * Checks that, with no push arriving, the periodic compensation alone picks up a changed config,
 * removes the local copy of a deleted one and fills in the profile of an unchanged one. The
 * configs start from local copies equal to the center's files in low, so creating them contacts no
 * center and leaves their profiles null.
 */
package com.github.weltefen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.github.weltefen.api.IChangeableConfig;

import configcenter.ConfigCenter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The compensation each minute, through the config center stand-in, with no push heard.
 */
class CompensateTest {
    @TempDir
    static Path root;

    @Test
    void compensationCatchesUnannouncedChanges() throws Exception {
        int httpPort = TestSupport.freePort();
        Path configs = TestSupport.setUp(root, httpPort, TestSupport.freePort());
        Path center = root.resolve("center");
        for (String name : List.of("changed", "removed", "kept")) {
            TestSupport.write(center.resolve("low/" + name), "v=1");
            TestSupport.write(configs.resolve(name), "v=1");
        }
        // The server publishes on a different port from the one setUp gave the client, so no push
        // from it can reach the client's subscriber.
        ConfigCenter server = new ConfigCenter(center, httpPort, TestSupport.freePort());
        try {
            List<String> heard = new CopyOnWriteArrayList<>();
            IChangeableConfig changed = ConfigFactory.getInstance().getConfig("changed", i -> heard.add(i.get("v")));
            IChangeableConfig kept = ConfigFactory.getConfig("kept");
            ConfigFactory.getConfig("removed");
            assertNull(kept.getProfile());

            TestSupport.write(center.resolve("low/changed"), "v=2");
            Files.delete(center.resolve("low/removed"));
            // Waits 75 s, more than one minute, so at least one compensation round runs; kept
            // gaining profile low shows that the round also covers unchanged content.
            TestSupport.await(75, () -> heard.contains("2") && !Files.exists(configs.resolve("removed"))
                    && "low".equals(kept.getProfile()));
            assertEquals("2", changed.get("v"));
            assertEquals("v=2", Files.readString(configs.resolve("changed")));
            // Unchanged content is left as it was; only the profile was filled in.
            assertEquals("v=1", kept.getString());
        } finally {
            server.stop();
        }
    }
}
