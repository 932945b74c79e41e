/*
 * Keeps one config per name in a concurrent map. getConfig creates a missing config under a lock,
 * from the local copy in the config folder or, when there is no such file, from the config center,
 * and saves the center's answer as the new local copy. A name holding commas becomes a
 * MergedConfig over its parts, each built the same way. A listener passed to getConfig is added
 * with notifyNow, so it runs once straight away.
 */
package com.github.weltefen.base;

import com.github.weltefen.api.IChangeListener;
import com.github.weltefen.api.IChangeableConfig;
import com.github.weltefen.api.IConfigFactory;
import com.github.weltefen.dto.ConfigDTO;
import com.github.weltefen.helper.ConfigClient;
import com.github.weltefen.helper.ConfigHelper;
import com.github.weltefen.intern.HttpCode;
import com.github.weltefen.task.PersistentTask;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Creates each config once, from its local copy or else from the config center, and keeps it by name.
 */
@Slf4j
public class DefaultConfigFactory implements IConfigFactory {
    /**
     * Keyed by config name; nothing here removes an entry, so a config once made stays for the
     * life of the factory.
     */
    private final Map<String, IChangeableConfig> configs = new ConcurrentHashMap<>();

    @Override
    public List<IChangeableConfig> getAllConfig() {
        return Lists.newArrayList(configs.values());
    }

    @Override
    public IChangeableConfig getConfig(String name) {
        return getConfig(name, null);
    }

    @Override
    public IChangeableConfig getConfig(String name, IChangeListener listener) {
        return getConfig(name, listener, true);
    }

    @Override
    public IChangeableConfig getConfig(String name, IChangeListener listener, boolean createIfMissing) {
        // With createIfMissing false, an absent name gives null and nothing is fetched.
        IChangeableConfig config = createIfMissing ? getOrCreate(name) : getConfigNotCreate(name);
        if (config != null && listener != null) {
            config.addListener(listener);
        }
        return config;
    }

    @Override
    public boolean hasConfig(String name) {
        return configs.containsKey(name);
    }

    @Override
    public IChangeableConfig getConfigNotCreate(String name) {
        return configs.get(name);
    }

    @Override
    public IChangeableConfig addConfig(IChangeableConfig config) {
        // The first config stored under a name wins: a later one with the same name is dropped and
        // the stored one is returned, so callers must use the return value.
        IChangeableConfig old = configs.putIfAbsent(config.getName(), config);
        return old == null ? config : old;
    }

    /**
     * Synchronized so that concurrent requests for one name create and fetch it only once; the
     * recursive calls for a merged name take the same lock again, which Java's reentrant monitors
     * allow.
     */
    private synchronized IChangeableConfig getOrCreate(String name) {
        IChangeableConfig config = configs.get(name);
        if (config != null) {
            return config;
        }
        // For "a,b", configs a and b are created or reused first and merged in that order, and the
        // result is stored under "a,b"; this branch reads and writes no local file.
        if (name.contains(",")) {
            return addConfig(new MergedConfig(name, Splitter.on(',').splitToStream(name).map(this::getOrCreate)
                    .collect(Collectors.toList())));
        }
        ChangeableConfig created = new ChangeableConfig(name);
        Path local = ConfigHelper.getConfigPath().resolve(name);
        // A local file is used as is, without contacting the center; if reading it fails, the
        // config stays empty but is still stored and returned.
        if (Files.isRegularFile(local)) {
            try {
                created.copyOf(Files.readAllBytes(local));
            } catch (IOException e) {
                log.error("cannot read {}", local, e);
            }
        } else {
            // Sends the md5 of the still-empty content. Only a SUCCESS answer fills the config,
            // sets its profile and writes the local copy; a null answer or any other code leaves
            // the config empty with a null profile.
            ConfigDTO dto = ConfigClient.fetchOne(name, created.getMd5());
            if (dto != null && dto.getCode() == HttpCode.SUCCESS) {
                created.copyOf(dto.getContent());
                created.setProfile(dto.getProfile());
                PersistentTask.saveToLocalFile(name, dto.getContent());
            }
        }
        return addConfig(created);
    }
}
