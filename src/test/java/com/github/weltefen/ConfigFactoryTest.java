/*
 * Exercises the factory and its configs while the center cannot be reached, because nothing
 * listens on the chosen ports. Every config here comes from local files written in setUp or stays
 * empty. That covers parsing, typed getters, listeners, the registry, merged configs, local-file
 * saving and the building of client requests. The factory is one static instance, so each test
 * uses config names of its own.
 */
package com.github.weltefen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.weltefen.api.IChangeListener;
import com.github.weltefen.api.IChangeableConfig;
import com.github.weltefen.api.IConfig;
import com.github.weltefen.api.IConfigFactory;
import com.github.weltefen.base.ChangeableConfig;
import com.github.weltefen.dto.ConfigRequest;
import com.github.weltefen.helper.ConfigClient;
import com.github.weltefen.task.PersistentTask;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The config jobs with the config center down: a closed loopback port.
 */
class ConfigFactoryTest {
    @TempDir
    static Path root;
    static Path configs;

    @BeforeAll
    static void setUp() throws Exception {
        // Both ports come from freePort and nothing in this class binds them, so every call to the
        // center fails.
        configs = TestSupport.setUp(root, TestSupport.freePort(), TestSupport.freePort());
        // Covers each parsing rule: a commented key, spaces around key and value, a number beyond
        // int range, a value holding '=', an unparsable int, a blank line and a non-ASCII value.
        TestSupport.write(configs.resolve("app"), "# port=1\n port = 8080 \nbig=12345678901\ndebug=true\n"
                + "ratio=0.5\nurl=a=b\nbad=x\n\ncity=Zürich\n");
        TestSupport.write(configs.resolve("a"), "x=1\ny=1");
        TestSupport.write(configs.resolve("b"), "y=2");
    }

    @Test
    void readsLocalCopy() {
        IConfig config = ConfigFactory.getConfig("app");
        // The trimmed line " port = 8080 " parses as 8080.
        assertEquals(8080, config.getInt("port"));
        assertEquals(3, config.getInt("bad", 3));
        assertEquals(0, config.getInt("missing"));
        assertEquals(12345678901L, config.getLong("big"));
        assertEquals(5L, config.getLong("missing", 5L));
        assertTrue(config.getBool("debug"));
        assertTrue(config.getBool("missing", true));
        assertEquals(0.5, config.getDouble("ratio"));
        assertEquals(1.5, config.getDouble("missing", 1.5));
        // Only the first '=' splits the line, so "url=a=b" keeps "a=b".
        assertEquals("a=b", config.get("url"));
        assertEquals("none", config.get("missing", "none"));
        assertTrue(config.has("city"));
        // "# port" is skipped because its trimmed key starts with '#'.
        assertFalse(config.has("# port"));
        assertEquals(Map.of("port", "8080", "big", "12345678901", "debug", "true", "ratio", "0.5", "url", "a=b",
                "bad", "x", "city", "Zürich"), config.getAll());

        byte[] content = config.getContent();
        // ISO-8859-1 maps each byte to exactly one char, so both sides decode the same bytes the
        // same way, whatever they hold.
        assertEquals(new String(content, StandardCharsets.ISO_8859_1), config.getString(StandardCharsets.ISO_8859_1));
        assertTrue(config.getString().endsWith("city=Zürich\n"));
        assertEquals(" port = 8080 ", config.getLines().get(1));
        // Nine lines: the blank line counts and the trailing newline adds none; the trimmed view
        // below drops the blank one, leaving eight.
        assertEquals(9, config.getLines(StandardCharsets.UTF_8).size());
        List<String> trimmed = config.getLines(StandardCharsets.UTF_8, true);
        assertEquals(List.of("# port=1", "port = 8080", "big=12345678901"), trimmed.subList(0, 3));
        assertEquals(8, trimmed.size());
    }

    @Test
    void listenersHearChanges() {
        List<String> heard = new ArrayList<>();
        // With no local file and the center down, "unknown" is created empty; the listener runs
        // once straight away and sees null.
        IChangeableConfig config = ConfigFactory.getInstance().getConfig("unknown", i -> heard.add("first " + i.get("k")));
        assertEquals(List.of("first null"), heard);
        assertEquals(0, config.getContent().length);

        IChangeListener second = i -> heard.add("second " + i.get("k"));
        // notifyNow makes second run once at once; it is removed before notifyListeners, so only
        // first hears k=2, which gives the three entries checked below.
        config.addListener(second, true);
        config.removeListener(second);
        ((ChangeableConfig) config).copyOf("k=2");
        // copyOf alone notifies nobody; this call does.
        config.notifyListeners();
        assertEquals(List.of("first null", "second null", "first 2"), heard);
    }

    @Test
    void registryAgrees() {
        IConfigFactory factory = ConfigFactory.getInstance();
        // With createIfMissing false nothing is created or fetched, so the name stays absent for
        // the two checks after it.
        assertNull(factory.getConfig("absent", null, false));
        assertNull(factory.getConfigNotCreate("absent"));
        assertFalse(factory.hasConfig("absent"));

        ChangeableConfig added = new ChangeableConfig("absent");
        assertSame(added, factory.addConfig(added));
        // A second instance under the same name is dropped and the first is kept.
        assertSame(added, factory.addConfig(new ChangeableConfig("absent")));
        assertTrue(ConfigFactory.hasConfig("absent"));
        assertSame(added, factory.getConfig("absent", null, false));
        assertTrue(factory.getAllConfig().contains(added));
    }

    @Test
    void mergedConfigFollowsItsParts() {
        List<String> heard = new ArrayList<>();
        // a and b are built from their local files. merge joins them with a newline, so "y=1" from
        // a and "y=2" from b stay on separate lines, and the later y=2 wins.
        IChangeableConfig merged = ConfigFactory.getInstance().getConfig("a,b", i -> heard.add(i.get("x")));
        assertEquals("a,b", merged.getName());
        assertEquals(Map.of("x", "1", "y", "2"), merged.getAll());

        ChangeableConfig a = (ChangeableConfig) ConfigFactory.getConfig("a");
        a.copyOf("x=3\ny=3");
        // The merged config listens to a with notifyNow false, so this one notify merges again and
        // then notifies the merged config's listener; heard goes from 1, from registration, to 1
        // and 3.
        a.notifyListeners();
        assertEquals(Map.of("x", "3", "y", "2"), merged.getAll());
        assertEquals(List.of("1", "3"), heard);

        // The test expects saveToLocalFile to write no file for a merged config's comma-joined
        // name.
        PersistentTask.saveToLocalFile(merged.getName(), merged.getContent());
        assertFalse(Files.exists(configs.resolve("a,b")));
    }

    @Test
    void persistentTaskStaysInsideFolder() throws Exception {
        PersistentTask.saveToLocalFile("saved", new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(configs.resolve("saved")));
        PersistentTask.deleteLocalFile("saved");
        assertFalse(Files.exists(configs.resolve("saved")));

        // Names that climb out of the config folder with ".." are expected to be neither written
        // nor deleted.
        PersistentTask.saveToLocalFile("../x", new byte[] {1});
        assertFalse(Files.exists(root.resolve("x")));
        TestSupport.write(root.resolve("outside"), "v=1");
        PersistentTask.deleteLocalFile("../outside");
        assertTrue(Files.exists(root.resolve("outside")));
    }

    @Test
    void clientGivesUpWhenCenterIsDown() {
        ConfigRequest request = ConfigClient.createRequest();
        assertEquals("test", request.getProcessName());
        assertEquals(8080, request.getProcessPort());
        assertNotNull(request.getProcessIp());
        assertEquals(List.of("high", "low"), request.getProfiles());
        // fetchOne and fetchAll are expected to return null rather than throw when the center
        // cannot be reached.
        assertNull(ConfigClient.fetchOne("app", null));
        assertNull(ConfigClient.fetchAll(request.add("app", null)));

        // A non-numeric process.port makes createRequest throw; the property is then put back so
        // later requests still build.
        System.setProperty("process.port", "x");
        assertThrows(NumberFormatException.class, ConfigClient::createRequest);
        System.setProperty("process.port", "8080");
    }
}
