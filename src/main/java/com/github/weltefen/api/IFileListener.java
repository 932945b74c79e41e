/*
 * Callback given a file's path together with its content bytes.
 */
package com.github.weltefen.api;

import java.nio.file.Path;

public interface IFileListener {
    void changed(Path file, byte[] content);
}
