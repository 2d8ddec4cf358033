package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * Setting that controls whether data transfer should be limited.
 */
@Component
public class ConnectionTransferLimitEnabledSetting extends BooleanSetting {
  public static final String KEY = "connection.tx.limit.on";
  /**
   * Throttling is off by default, whatever value ConnectionTransferLimitSetting holds.
   */
  public static final boolean DEFAULT = false;

  public ConnectionTransferLimitEnabledSetting() {
    super(KEY, DEFAULT);
  }
}
