package com.github.weltefen.base;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The process that asks the config center, with its profiles, highest priority first.
 */
@Getter
@AllArgsConstructor
public class ProcessInfo {
    private final String name;
    private final String ip;
    private final String port;
    private final List<String> profiles;

    public List<String> profilePriority() {
        return profiles;
    }
}
