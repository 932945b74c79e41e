/*
 * Writes or deletes one file per config name under the config directory, and both operations first
 * pass the name through resolveLocalPath.
 */
package com.github.weltefen.task;

import com.github.weltefen.helper.ConfigHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for eventually persisting the content of the configuration items to local
 */
public final class PersistentTask {

  private static final Logger log = LoggerFactory.getLogger(PersistentTask.class);

  private static final Path configPath = ConfigHelper.getConfigPath();

  /**
   * synchronized serializes writes coming from the subscriber and compensate threads. Files.write
   * creates the file or truncates an existing one.
   */
  public static synchronized void saveToLocalFile(String name, byte[] content) {
    if (name.contains(",")) { // MergedConfig
      return;
    }
    try {
      Path localPath = resolveLocalPath(name);
      if (localPath == null) {
        log.error("save local file {} error, outside of {}", name, configPath);
        return;
      }
      Files.write(localPath, content);
    } catch (IOException e) {
      log.error("save local file {} error", name, e);
    }
  }

  public static void deleteLocalFile(String name) {
    try {
      Path localPath = resolveLocalPath(name);
      if (localPath == null) {
        log.error("delete local file {} error, outside of {}", name, configPath);
        return;
      }
      File localFile = localPath.toFile();
      // Files under a test-classes path are never deleted.
      if (localFile.toString().contains("/test-classes")) {
        log.info("skip delete {}", localFile);
        return;
      }
      if (localFile.exists()) {
        if (localFile.delete()) {
          log.warn("delete {}", localFile);
        } else {
          log.warn("delete {} failed, try deleteOnExit", localFile);
          // If deletion fails now, the file is removed when the JVM exits.
          localFile.deleteOnExit();
        }
      }
    } catch (Exception e) {
      log.error("delete local file {} error", name, e);
    }
  }

  /**
   * Rejects names that normalize to a path outside the config directory or to the directory
   * itself; for example, "../x" and "." both return null. An accepted name returns the path
   * without normalization.
   */
  private static Path resolveLocalPath(String name) {
    Path base = configPath.toAbsolutePath().normalize();
    Path localPath = configPath.resolve(name);
    Path normalized = localPath.toAbsolutePath().normalize();
    if (!normalized.startsWith(base) || normalized.equals(base)) {
      return null;
    }
    return localPath;
  }

  private PersistentTask() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
