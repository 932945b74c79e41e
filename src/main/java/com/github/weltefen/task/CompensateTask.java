/*
 * Keeps configs in line with the config center by polling. start first runs bootstrap on the
 * calling thread, which hashes each regular file in the config directory, sends all names and MD5s
 * in one fetchAll request and rewrites the files returned with 200. It then runs compensate every
 * minute on a daemon thread. compensate sends the name and MD5 of each loaded config except merged
 * ones, then acts on the code of each entry in the response. A shutdown hook stops the executor.
 */
package com.github.weltefen.task;

import com.github.weltefen.ConfigFactory;
import com.github.weltefen.base.ChangeableConfig;
import com.github.weltefen.base.MergedConfig;
import com.github.weltefen.dto.ConfigRequest;
import com.github.weltefen.dto.ConfigResponse;
import com.github.weltefen.helper.ConfigClient;
import com.github.weltefen.helper.ConfigHelper;
import com.github.weltefen.intern.HttpCode;
import com.github.weltefen.intern.InnerUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompensateTask {

  private static final Logger log = LoggerFactory.getLogger(CompensateTask.class);

  private ScheduledExecutorService schedule;

  /**
   * The caller blocks until the startup fetch finishes; the first compensate runs one minute after
   * start.
   */
  public void start() {
    bootstrap();
    ThreadFactory tf = new ThreadFactoryBuilder()
        .setDaemon(true)
        .setNameFormat("cms-compensate-%d")
        .build();
    schedule = Executors.newSingleThreadScheduledExecutor(tf);
    schedule.scheduleAtFixedRate(this::compensate, 1, 1, TimeUnit.MINUTES);
    Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
  }
  
  private void bootstrap() {
    ConfigRequest req = ConfigClient.createRequest();
    Path configPath = ConfigHelper.getConfigPath();
    List<String> files = Lists.newArrayList();
    try (Stream<Path> stream = Files.list(configPath)) {
      Iterator<Path> it = stream.iterator();
      while (it.hasNext()) {
        Path file = it.next();
        // Only regular files directly in the directory are sent; subdirectories are skipped.
        if (file.toFile().isFile()) {
          String name = file.toFile().getName();
          files.add(name);
          req.add(name, getFileMd5(file));
        }
      }
    } catch (IOException e) {
      // After a listing failure, the request is still sent with the files added so far.
      log.error("cannot walk configPath", e);
    }
    if (files.isEmpty()) {
      log.info("cannot find any file in {}", configPath);
    } else {
      String fileNames = Joiner.on(", ").join(files);
      log.info("try fetch new content from config-center, files: [{}]", fileNames);
    }
    ConfigResponse res = ConfigClient.fetchAll(req);
    if (res != null && res.getConfigs() != null) {
      res.getConfigs().forEach(i -> {
        // Only local files change here, and codes other than 200 are ignored.
        if (i.getCode() == HttpCode.SUCCESS) {
          log.info("{} updated", i.getName());
          PersistentTask.saveToLocalFile(i.getName(), i.getContent());
        }
      });
    }
  }

  /**
   * Returns the lowercase hex MD5 of the file. An unreadable file falls back to the hash of zero
   * bytes, so it is still included in the request.
   */
  private String getFileMd5(Path path) {
    try {
      byte[] bytes = Files.readAllBytes(path);
      return Hashing.md5().hashBytes(bytes).toString();
    } catch (IOException e) {
      log.error("cannot read {}", path, e);
      return Hashing.md5().hashBytes(new byte[0]).toString();
    }
  }

  private void compensate() {
    try {
      ConfigRequest req = ConfigClient.createRequest();
      // Merged configs are left out; PersistentTask likewise skips names containing a comma.
      ConfigFactory.getInstance().getAllConfig().stream()
          .filter(i -> !(i instanceof MergedConfig))
          .forEach(i -> req.add(i.getName(), i.getMd5()));
      ConfigResponse res = ConfigClient.fetchAll(req);
      if (res == null || InnerUtils.isNullOrEmpty(res.getConfigs())) {
        return;
      }
      res.getConfigs().forEach(i -> {
        if (i.getCode() == HttpCode.SUCCESS) {
          log.info("config {} updated", i.getName());
          ChangeableConfig conf = (ChangeableConfig) ConfigFactory.getConfig(i.getName());
          // isChanged keeps content equal to what is already loaded from being re-applied and
          // re-notified.
          if (conf.isChanged(i.getContent())) {
            conf.copyOf(i.getContent());
            conf.setProfile(i.getProfile());
            // 通知配置文件变更，由handler内部实现具体处理逻辑
            conf.notifyListeners();
            // 持久化最新的内容，用于下次应用重启时的启动项
            PersistentTask.saveToLocalFile(i.getName(), i.getContent());
          }
        } else if (i.getCode() == HttpCode.NOT_FOUND) {
          // Only the local file is removed; unlike the subscriber path, the loaded content and its
          // listeners are left as they are.
          PersistentTask.deleteLocalFile(i.getName());
        } else if (i.getCode() == HttpCode.NOT_MODIFIED) {
          ChangeableConfig conf = (ChangeableConfig) ConfigFactory.getConfig(i.getName());
          // On 304 the content is unchanged, and only the profile is taken from the response.
          conf.setProfile(i.getProfile());
        }
      });
    } catch (Exception e) {
      // Catching here keeps a failing run from cancelling the fixed-rate schedule, because an
      // uncaught exception stops all later executions.
      log.warn("compensate config error, msg: {}", e.getMessage());
    }
  }

  private void stop() {
    schedule.shutdownNow();
    log.info("compensate task stop");
  }

}
