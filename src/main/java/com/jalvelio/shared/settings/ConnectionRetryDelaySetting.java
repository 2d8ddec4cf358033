package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Connection.Retries.Delay (in milliseconds) - The number of milliseconds to sleep for before each
 * retry to reconnect.
 */
@Component
public class ConnectionRetryDelaySetting extends IntegerSetting {
  public static final String KEY = "connection.retries.delay";
  /**
   * Milliseconds: 3 s minimum, 60 s default, 10 min maximum. None of these bounds is enforced in
   * this class.
   */
  public static final int MINIMUM = 1000 * 3;
  public static final int DEFAULT = 1000 * 60;
  public static final int MAXIMUM = 1000 * 60 * 10;

  public ConnectionRetryDelaySetting() {
    super(KEY, DEFAULT);
  }
}
