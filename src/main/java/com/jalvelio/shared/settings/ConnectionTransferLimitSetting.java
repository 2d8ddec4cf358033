package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Connection.TxLimit - The percentage of time during which the application is allowed to use for
 * data transfer over the network. The transfer speed will be throttled so that it will not use more
 * than the defined percentage over the network.
 */
@Component
public class ConnectionTransferLimitSetting extends IntegerSetting {
  public static final String KEY = "connection.tx.limit";
  /**
   * MAXIMUM of 10000 is well above 100, so the value may not be a plain percentage. The bounds are
   * not enforced in this class.
   */
  public static final int MINIMUM = 1;
  public static final int DEFAULT = 5;
  public static final int MAXIMUM = 10000;

  public ConnectionTransferLimitSetting() {
    super(KEY, DEFAULT);
  }
}
