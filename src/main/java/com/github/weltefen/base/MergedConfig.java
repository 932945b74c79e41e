package com.github.weltefen.base;

import com.github.weltefen.api.IChangeableConfig;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Several configs read as one, named by their names joined with ",": a later part wins a key.
 */
public class MergedConfig extends ChangeableConfig {
    private final List<IChangeableConfig> parts;

    public MergedConfig(String name, List<IChangeableConfig> parts) {
        super(name);
        this.parts = parts;
        merge();
        parts.forEach(i -> i.addListener(changed -> {
            merge();
            notifyListeners();
        }, false));
    }

    private synchronized void merge() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (IChangeableConfig part : parts) {
            out.writeBytes(part.getContent());
            out.write('\n');
        }
        copyOf(out.toByteArray());
    }
}
