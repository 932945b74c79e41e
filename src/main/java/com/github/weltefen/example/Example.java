package com.github.weltefen.example;

import com.github.weltefen.ConfigFactory;
import com.github.weltefen.api.IChangeableConfig;
import com.github.weltefen.intern.ConfigConstants;

/**
 * Reads the config "demo" from a config center on loopback (arguments: its HTTP and ZeroMQ ports) and prints
 * its values each time they change.
 */
public final class Example {

    public static void main(String[] args) throws InterruptedException {
        ConfigConstants.CMS_URL = "http://127.0.0.1:" + args[0] + "/cs/core";
        ConfigConstants.ZERO_ADDRESS = "tcp://127.0.0.1:" + args[1];
        System.getProperties().putIfAbsent("process.name", "example");
        System.getProperties().putIfAbsent("process.port", "8080");
        System.getProperties().putIfAbsent("process.profile", "dev");
        System.getProperties().putIfAbsent("config.path", "target/example-config");

        IChangeableConfig config = ConfigFactory.getInstance().getConfig("demo",
                changed -> System.out.println("demo is now " + changed.getAll()));
        System.out.println("greeting=" + config.get("greeting", "none") + ", port=" + config.getInt("port", 0));
        Thread.currentThread().join();
    }

    private Example() {
    }
}
