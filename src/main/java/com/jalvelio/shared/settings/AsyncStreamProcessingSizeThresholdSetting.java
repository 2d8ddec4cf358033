/*
 * Registers a Spring-managed long setting under async_streams.size_threshold defaulting to 3; it
 * also publishes MINIMUM and MAXIMUM constants, but hands only KEY and DEFAULT to LongSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.LongSetting;

import org.springframework.stereotype.Component;

@Component
public class AsyncStreamProcessingSizeThresholdSetting extends LongSetting {
  public static final String KEY = "async_streams.size_threshold";

  public static final long MINIMUM = 0; // No minimum
  public static final long DEFAULT = 3;
  public static final long MAXIMUM = 102400;

  public AsyncStreamProcessingSizeThresholdSetting() {
    super(KEY, DEFAULT);
  }
}
