/*
 * Defines a Spring-managed integer setting for the compression thread count, defaulting to zero,
 * with bounds scaled to the machine's processor count.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

@Component
public class CompressionThreadCountSetting extends IntegerSetting {
  public final static String KEY = "compression.thread_count";
  /**
   * Both bounds are computed once, at class initialization, from availableProcessors(); with 8
   * processors MINIMUM is -24 and MAXIMUM is 24.
   */
  public final static int MINIMUM = 0 - processorCount() * 3;
  public final static int DEFAULT = 0;
  public final static int MAXIMUM = processorCount() * 3;

  public CompressionThreadCountSetting() {
    super(KEY, DEFAULT);
  }

  private static int processorCount() {
    return Runtime.getRuntime().availableProcessors();
  }
}
