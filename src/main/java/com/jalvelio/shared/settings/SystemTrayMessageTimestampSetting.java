/*
 * Spring bean for the long setting runner.message.timestamp, built with 0 as its default.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.LongSetting;

import org.springframework.stereotype.Component;

@Component
public class SystemTrayMessageTimestampSetting extends LongSetting {
  public static final String KEY = "runner.message.timestamp";
  /**
   * The declared bounds span the full long range, so every long value falls within them.
   */
  public static final long MINIMUM = Long.MIN_VALUE;
  public static final long DEFAULT = 0;
  public static final long MAXIMUM = Long.MAX_VALUE;

  public SystemTrayMessageTimestampSetting() {
    super(KEY, DEFAULT);
  }
}
