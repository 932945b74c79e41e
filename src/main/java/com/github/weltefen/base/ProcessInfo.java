package com.github.weltefen.base;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The process that asks the config center, with its profiles, highest priority first.
 */
@AllArgsConstructor
public class ProcessInfo {
    @Getter
    private final String name;
    @Getter
    private final String ip;
    @Getter
    private final String port;
    private final List<String> profiles;

    public List<String> profilePriority() {
        return profiles;
    }
}
