package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Connection.PoolSize - The number of bytes to sent/receive at a time from the data store to the
 * datapath source when backing up data, and vice versa when restoring data.
 */
@Component
public class ConnectionPoolSizeSetting extends IntegerSetting {
  public static final String KEY = "connection.pool.size";
  /**
   * The bounds are declared here but not enforced, since getValue is not overridden; MAXIMUM of
   * 1024^3 still fits in an int.
   */
  public static final int MINIMUM = 128 * 1024; // 128K
  public static final int DEFAULT = 16 * 1024 * 1024; // 16M
  public static final int MAXIMUM = 1024 * 1024 * 1024; // 1GB

  public ConnectionPoolSizeSetting() {
    super(KEY, DEFAULT);
  }
}
