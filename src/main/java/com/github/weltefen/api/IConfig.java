/*
 * Read-only view of one named configuration, offered two ways: typed key lookups, each with an
 * overload taking a fallback default, and the raw content as bytes, text or lines.
 */
package com.github.weltefen.api;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

public interface IConfig {
    String getName();

    int getInt(String key);

    int getInt(String key, int defaultValue);

    long getLong(String key);

    long getLong(String key, long defaultValue);

    boolean getBool(String key);

    boolean getBool(String key, boolean defaultValue);

    double getDouble(String key);

    double getDouble(String key, double defaultValue);

    String get(String key);

    String get(String key, String defaultValue);

    boolean has(String key);

    Map<String, String> getAll();

    byte[] getContent();

    String getString();

    String getString(Charset charset);

    /**
     * Overloads differ only in explicit charset and whether each line is trimmed.
     */
    List<String> getLines();

    List<String> getLines(Charset charset);

    List<String> getLines(Charset charset, boolean trim);
}
