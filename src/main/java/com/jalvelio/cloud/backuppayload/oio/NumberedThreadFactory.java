/*
 * Produces threads named by a fixed prefix plus a counter, so prefix "relay" yields "relay-0",
 * then "relay-1", each with the daemon flag given at construction.
 */
package com.jalvelio.cloud.backuppayload.oio;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NumberedThreadFactory implements ThreadFactory {
  private final String prefix;
  private final boolean daemon;
  private final AtomicInteger nextId = new AtomicInteger(0);
  
  NumberedThreadFactory(@Nonnull String prefix) {
    this(prefix, false);
  }
  
  NumberedThreadFactory(String prefix, boolean daemon) {
    // A null prefix fails here, before any thread is named.
    this.prefix = Preconditions.checkNotNull(prefix);
    this.daemon = daemon;
  }

  @Override
  public Thread newThread(@Nonnull Runnable r) {
    var t = new Thread(r);
    // The atomic counter keeps names unique when threads are created concurrently.
    t.setName(prefix + '-' + nextId.getAndIncrement());
    t.setDaemon(daemon);
    return t;
  }

}
