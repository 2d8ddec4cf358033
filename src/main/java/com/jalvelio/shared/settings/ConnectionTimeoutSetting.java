package com.jalvelio.shared.settings;

import com.jalvelio.settings.LongSetting;

import org.springframework.stereotype.Component;

/**
 * Connection.Timeout - The number of milliseconds to wait for the data store process to respond.
 * Time is defined as the maxiumum amount of time between bytes being sent/received.
 */
@Component
public class ConnectionTimeoutSetting extends LongSetting {
  public static final String KEY = "connection.timeout";
  /**
   * Milliseconds; 1000 * 60 * 60 = 3,600,000 for one hour. The bounds are declared but not applied
   * here.
   */
  public static final long MINIMUM = 10000; // 10 Seconds
  public static final long DEFAULT = 60000; // 60 Seconds
  public static final long MAXIMUM = 1000 * 60 * 60; // 1 Hour

  public ConnectionTimeoutSetting() {
    super(KEY, DEFAULT);
  }
}
