package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;

import org.springframework.stereotype.Component;

/**
 * Heap size of the backup service in megabytes, for the service's next start. MINIMUM and MAXIMUM
 * are the range the options page offers and the service accepts.
 */
@Component
public class ServiceMemoryLimitSetting extends IntegerSetting {
  public static final String KEY = "service.memory";
  public static final int MINIMUM = 128;
  public static final int DEFAULT = 1024;
  public static final int MAXIMUM = 16384;

  /**
   * Only the key and default reach the base class; MINIMUM and MAXIMUM are not enforced anywhere
   * in this class.
   */
  public ServiceMemoryLimitSetting() {
    super(KEY, DEFAULT);
  }
}
