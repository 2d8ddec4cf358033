package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Connection.Retries.Count - The number of times that connection to the data store will be retried
 * when not possible due to network failures or other recoverable errors.
 */
@Component
public class ConnectionRetryCountSetting extends IntegerSetting {
  public static final String KEY = "backup.max_retry";
  /**
   * MINIMUM and MAXIMUM are not applied in this class; the key sits under "backup." rather than
   * "connection.".
   */
  public static final int MINIMUM = 0;
  public static final int DEFAULT = 300;
  public static final int MAXIMUM = 999;

  public ConnectionRetryCountSetting() {
    super(KEY, DEFAULT);
  }
}
