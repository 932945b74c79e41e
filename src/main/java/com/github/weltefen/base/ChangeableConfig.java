/*
 * Holds one config's raw bytes and a key-to-value map parsed from them. copyOf replaces both but
 * tells nobody; listeners run only when notifyListeners is called. The typed getters go through
 * get and fall back to a default, and the line views decode the stored bytes again on every call.
 */
package com.github.weltefen.base;

import com.github.weltefen.api.IChangeListener;
import com.github.weltefen.api.IChangeableConfig;
import com.google.common.base.Splitter;
import com.google.common.hash.Hashing;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * A config whose content is read as key=value lines and can be replaced, telling its listeners.
 */
@Slf4j
public class ChangeableConfig implements IChangeableConfig {
    @Getter
    private final String name;
    @Getter
    @Setter
    private volatile String profile;
    private volatile byte[] content = new byte[0];
    /**
     * The map is immutable and copyOf replaces it whole, so a map already handed out by getAll
     * never changes afterwards.
     */
    private volatile Map<String, String> values = Map.of();
    /**
     * Copy-on-write, so notifyListeners can iterate while listeners are added or removed from
     * other threads or from inside a callback.
     */
    private final List<IChangeListener> listeners = new CopyOnWriteArrayList<>();

    public ChangeableConfig(String name) {
        this.name = name;
    }

    public void copyOf(String content) {
        copyOf(content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps the given array without copying it, then parses the trimmed non-blank UTF-8 lines.
     * Each line is split at its first '=' only and both sides are trimmed, so " port = 8080 "
     * gives port→8080 and "url=a=b" gives url→a=b. Lines without '=', with an empty key, or with a
     * key starting with '#' are skipped, and a later duplicate key overwrites an earlier one.
     */
    public void copyOf(byte[] content) {
        this.content = content;
        Map<String, String> parsed = new HashMap<>();
        for (String line : getLines(StandardCharsets.UTF_8, true)) {
            List<String> pair = Splitter.on('=').limit(2).trimResults().splitToList(line);
            if (pair.size() == 2 && !pair.get(0).isEmpty() && !pair.get(0).startsWith("#")) {
                parsed.put(pair.get(0), pair.get(1));
            }
        }
        this.values = Map.copyOf(parsed);
    }

    /**
     * Compares bytes exactly, so the same text with other line endings or another encoding counts
     * as changed.
     */
    public boolean isChanged(byte[] content) {
        return !Arrays.equals(this.content, content);
    }

    @Override
    public String getMd5() {
        // The md5 of the current bytes as lower-case hex; DefaultConfigFactory sends it when it
        // asks the center for a config.
        return Hashing.md5().hashBytes(content).toString();
    }

    @Override
    public int getInt(String key) {
        return getInt(key, 0);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return parse(key, Ints::tryParse, defaultValue);
    }

    @Override
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return parse(key, Longs::tryParse, defaultValue);
    }

    @Override
    public boolean getBool(String key) {
        return getBool(key, false);
    }

    @Override
    public boolean getBool(String key, boolean defaultValue) {
        String value = get(key);
        // Only an absent or empty value gives the default; any other text that is not "true",
        // ignoring case, reads as false, even when the default is true.
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    @Override
    public double getDouble(String key) {
        return getDouble(key, 0D);
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        return parse(key, Doubles::tryParse, defaultValue);
    }

    /**
     * A missing key is parsed from an empty default, and tryParse gives null for that, for
     * unparsable text and for out-of-range numbers. All three cases return the default, so with
     * big=12345678901, getInt("big") gives 0 while getLong gives the number.
     */
    private <T> T parse(String key, Function<String, T> parser, T defaultValue) {
        T value = parser.apply(get(key, ""));
        return value == null ? defaultValue : value;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public String get(String key, String defaultValue) {
        return values.getOrDefault(key, defaultValue);
    }

    @Override
    public boolean has(String key) {
        return values.containsKey(key);
    }

    @Override
    public Map<String, String> getAll() {
        return values;
    }

    @Override
    public byte[] getContent() {
        // Returns the stored array itself, so writing into it changes getString but not the parsed
        // values.
        return content;
    }

    @Override
    public String getString() {
        return getString(StandardCharsets.UTF_8);
    }

    @Override
    public String getString(Charset charset) {
        return new String(content, charset);
    }

    @Override
    public List<String> getLines() {
        return getLines(StandardCharsets.UTF_8);
    }

    @Override
    public List<String> getLines(Charset charset) {
        return getLines(charset, false);
    }

    @Override
    public List<String> getLines(Charset charset, boolean trim) {
        // String.lines splits at \n, \r or \r\n and adds no empty line after a final line break,
        // so "a\nb\n" gives two lines; with trim, lines that are blank after trimming are dropped.
        Stream<String> lines = getString(charset).lines();
        return (trim ? lines.map(String::trim).filter(i -> !i.isEmpty()) : lines).collect(Collectors.toList());
    }

    @Override
    public void addListener(IChangeListener listener) {
        addListener(listener, true);
    }

    @Override
    public void addListener(IChangeListener listener, boolean notifyNow) {
        // The listener is added before the immediate call; an exception from that first call is
        // not caught and reaches the caller, unlike in notifyListeners.
        listeners.add(listener);
        if (notifyNow) {
            listener.changed(this);
        }
    }

    @Override
    public void removeListener(IChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void notifyListeners() {
        // Runs on the caller's thread, in registration order; a listener that throws is logged and
        // the others still run.
        for (IChangeListener listener : listeners) {
            try {
                listener.changed(this);
            } catch (Exception e) {
                log.error("listener of {} failed", name, e);
            }
        }
    }
}
