/*
 * Subscribes to a ZeroMQ feed of config-change notifications and applies each one to the matching
 * config loaded in this process. start schedules run once on a daemon single-thread executor. run
 * then loops on receiveFrom0MQ while the running flag holds. getSubscriber lazily builds the SUB
 * socket from the server field and rebuilds it after a reset or a receive failure. The socket and
 * context are created and closed only on the receiving thread; resetServer and stop only change
 * the shared flags and fields.
 */
package com.github.weltefen.subscriber;

import com.github.weltefen.ConfigFactory;
import com.github.weltefen.base.ChangeableConfig;
import com.github.weltefen.base.ProcessInfo;
import com.github.weltefen.dto.ConfigDTO;
import com.github.weltefen.helper.ConfigClient;
import com.github.weltefen.helper.ConfigHelper;
import com.github.weltefen.intern.HttpCode;
import com.github.weltefen.task.PersistentTask;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeromq.ZMQ;

public class SubscribeThread implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(SubscribeThread.class);

  private volatile String server;

  private ZMQ.Context context;

  private ZMQ.Socket subscriber;

  /**
   * Set by run and cleared by stop; the loop notices the change after the current receive returns,
   * which takes at most the 30 s receive timeout.
   */
  private AtomicBoolean running = new AtomicBoolean(false);

  /**
   * Raised by resetServer and consumed by getSubscriber, so the old socket is closed by the thread
   * that uses it rather than by the caller.
   */
  private AtomicBoolean reset = new AtomicBoolean(false);

  private ScheduledExecutorService schedule;

  private ThreadFactory factory = new ThreadFactoryBuilder()
      .setDaemon(true)
      .setNameFormat("cms-subscriber-%d")
      .build();

  /**
   * The first subscription starts 30 seconds after this call, and run then occupies the executor's
   * only thread for as long as it loops.
   */
  public void start() {
    // start thread
    schedule = Executors.newSingleThreadScheduledExecutor(factory);
    schedule.schedule(this, 30, TimeUnit.SECONDS);

    // stop thread when jvm exit
    Runtime.getRuntime().addShutdownHook(new Thread(this::stop));
  }

  @Override
  public void run() {
    log.warn("cms-changes-subscriber STARTING...");
    this.running.set(true);
    try {
      while (this.running.get()) {
        receiveFrom0MQ();
      }
    } catch (Throwable e) {
      log.error("cannot subscribe", e);
    } finally {
      log.warn("cms-changes-subscriber EXITED...");
    }
  }

  /**
   * recvStr returns null when the 30 s timeout passes with no message, so the loop comes back
   * regularly and can pick up a reset or stop. On any failure, including a malformed message, the
   * socket is dropped so the next call rebuilds it, with a 3 s pause between attempts.
   */
  private void receiveFrom0MQ() {
    try {
      String msg = getSubscriber().recvStr();
      if (msg != null) {
        processNotification(msg);
      }
    } catch (Exception e) {
      log.error("cannot receive changes from cms", e);
      if (this.subscriber != null) {
        this.subscriber.close();
        this.subscriber = null;
      }
      Uninterruptibles.sleepUninterruptibly(3, TimeUnit.SECONDS);
    }
  }

  /**
   * The volatile write makes the new address visible to the receiving thread, which reconnects on
   * its next getSubscriber call.
   */
  public void resetServer(String server) {
    this.server = server;
    // the receiving thread closes its socket and connects again
    this.reset.set(true);
  }

  /**
   * shutdownNow interrupts the receiving thread; the finally block clears server and context even
   * if the shutdown throws.
   */
  public void stop() {
    this.running.set(false);
    try {
      schedule.shutdownNow();
    } finally {
      this.server = null;
      this.context = null;
    }
  }

  private ZMQ.Socket getSubscriber() {
    if (this.reset.getAndSet(false) && this.subscriber != null) {
      this.subscriber.close();
      this.subscriber = null;
    }
    if (this.subscriber != null) {
      return this.subscriber;
    }
    if (this.context == null) {
      this.context = ZMQ.context(1);
    }
    final ZMQ.Socket sub = this.context.socket(ZMQ.SUB);
    // The 30 s timeout bounds how long a flag change waits. At most 1000 messages are queued, and
    // a linger of 0 lets close return without waiting on unsent data.
    sub.setReceiveTimeOut(30000);
    sub.setHWM(1000);
    sub.setLinger(0);
    sub.setImmediate(false);
    List<String> connectAddresses = Lists.newArrayList();
    Splitter
        .on(CharMatcher.anyOf(",;"))
        .trimResults()
        .omitEmptyStrings()
        .split(server)
        .forEach(connectAddresses::add);
    log.info("connect 0MQ: {}", server);
    try {
      // If one endpoint fails to connect, the error is logged, the endpoints after it are not
      // connected, and the socket is still kept.
      connectAddresses.forEach(sub::connect);
    } catch (Exception e) {
      log.error("connect 0MQ {}", server, e);
    }
    // An empty prefix subscribes to every message on the feed.
    sub.subscribe("".getBytes());
    this.subscriber = sub;
    return sub;
  }

  private void processNotification(String msg) {
    // Fields are separated by char 3 in the order profile, name, md5, then optional inline
    // content.
    Iterator<String> it = Splitter.on((char) 3).split(msg).iterator();
    String profile = it.next();
    String configName = it.next();
    String md5 = it.next();

    if (ConfigFactory.hasConfig(configName)) {
      log.info("use this config, {} {}", configName, profile);

      ChangeableConfig conf = (ChangeableConfig) ConfigFactory.getConfig(configName);

      ProcessInfo info = ConfigHelper.getProcessInfo();
      List<String> profiles = info.profilePriority();
      // Nothing happens when the md5 already matches or the profile is not in this process's
      // priority list.
      if (profiles.contains(profile) && !md5.equals(conf.getMd5())) {
        int nowIdx = profiles.indexOf(conf.getProfile());
        int dstIdx = profiles.indexOf(profile);
        // use the inline content only if it is present and of equal or higher priority; otherwise fetch it
        if (it.hasNext() && nowIdx != -1 && dstIdx <= nowIdx) {
          String content = it.next();
          conf.copyOf(content);
          conf.setProfile(profile);
          PersistentTask.saveToLocalFile(conf.getName(), conf.getContent());
          conf.notifyListeners();
          ConfigDTO dto = ConfigDTO.builder()
              .name(configName)
              .md5(md5)
              .profile(profile)
              .build();
          // Reports the newly applied md5 and profile back to the config center.
          ConfigClient.reportUpdateTime(dto);
        } else {
          // The fetch sends the current md5. A null result is only logged, and a 304 or any other
          // code leaves the config unchanged.
          ConfigDTO dto = ConfigClient.fetchOne(configName, conf.getMd5());
          if (dto == null) {
            log.error("cannot reload configName: {}", configName);
          } else if (dto.getCode() == HttpCode.SUCCESS && conf.isChanged(dto.getContent())) {
            conf.copyOf(dto.getContent());
            conf.setProfile(dto.getProfile());
            PersistentTask.saveToLocalFile(conf.getName(), conf.getContent());
            conf.notifyListeners();
          } else if (dto.getCode() == HttpCode.NOT_FOUND) {
            // On 404 the content is emptied, the profile is cleared and the local file is removed,
            // and listeners are still notified.
            conf.copyOf(new byte[0]);
            conf.setProfile("");
            PersistentTask.deleteLocalFile(conf.getName());
            conf.notifyListeners();
          }
        }
      }
    } else {
      log.debug("UNUSED {} changed, doNothing", configName);
    }
  }

}
