/*
 * Builds the process description and the local config folder from system properties, reading them
 * again on each call, so a property changed later still takes effect.
 */
package com.github.weltefen.helper;

import com.github.weltefen.base.ProcessInfo;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads the process settings and the folder of local copies from system properties.
 */
@Slf4j
public final class ConfigHelper {

    public static ProcessInfo getProcessInfo() {
        String ip;
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            // UnknownHostException is an IOException, so a host name that cannot be resolved falls
            // back to the loopback address.
            ip = InetAddress.getLoopbackAddress().getHostAddress();
        }
        // process.profile is split at commas, with parts trimmed and empty ones dropped, so "
        // high, ,low" gives [high, low] and an unset property gives an empty list; an unset name
        // or port stays null.
        return new ProcessInfo(System.getProperty("process.name"), ip, System.getProperty("process.port"),
                Splitter.on(',').trimResults().omitEmptyStrings().splitToList(System.getProperty("process.profile", "")));
    }

    public static Path getConfigPath() {
        // Defaults to the relative folder "config". Creating it on every call does nothing when it
        // already exists as a folder, and a failure is only logged, so the path is returned
        // anyway.
        Path path = Paths.get(System.getProperty("config.path", "config"));
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            log.error("cannot create {}", path, e);
        }
        return path;
    }

    private ConfigHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
