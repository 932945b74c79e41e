/*
 * Static front for one shared DefaultConfigFactory. Static initializers run in text order, so
 * loading the class builds the factory first, then starts the compensation task and a push
 * subscriber. ConfigConstants.ZERO_ADDRESS is read only once, during that load, so it must be set
 * before any method here is first called; tests and Example set it beforehand.
 */
package com.github.weltefen;

import com.github.weltefen.api.IChangeableConfig;
import com.github.weltefen.api.IConfigFactory;
import com.github.weltefen.base.DefaultConfigFactory;
import com.github.weltefen.intern.ConfigConstants;
import com.github.weltefen.subscriber.SubscribeThread;
import com.github.weltefen.task.CompensateTask;

/**
 * Entry point: on first use it syncs the local copies, then starts compensation and the push subscriber.
 */
public final class ConfigFactory {
    private static final IConfigFactory INSTANCE = new DefaultConfigFactory();

    static {
        new CompensateTask().start();
        SubscribeThread subscriber = new SubscribeThread();
        subscriber.resetServer(ConfigConstants.ZERO_ADDRESS);
        subscriber.start();
    }

    public static IConfigFactory getInstance() {
        return INSTANCE;
    }

    public static IChangeableConfig getConfig(String name) {
        return INSTANCE.getConfig(name);
    }

    public static boolean hasConfig(String name) {
        return INSTANCE.hasConfig(name);
    }

    private ConfigFactory() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
