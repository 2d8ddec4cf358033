/*
 * Defines a Spring-managed long setting for the archiving maximum file size whose getter never
 * returns less than a fixed floor.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.common.format.ByteUnitSize;
import com.jalvelio.settings.LongSetting;
import com.jalvelio.settings.SettingStore;

import org.springframework.stereotype.Component;

@Component
public class ArchivingMaximumFileSizeSetting extends LongSetting {
  public final static String KEY = "archiving.maximum.file.size";

  public final static long MINIMUM = ByteUnitSize.gigabytes(64L);
  public final static long DEFAULT = ByteUnitSize.gigabytes(64L);

  public ArchivingMaximumFileSizeSetting() {
    super(KEY, DEFAULT);
  }

  /**
   * Raises the stored value to MINIMUM when it is lower; since MINIMUM equals DEFAULT, any stored
   * value under gigabytes(64L), including zero or negatives, reads back as that floor, while
   * larger values pass through unchanged.
   */
  @Override
  public long getValue(SettingStore settingStore) {
    return Math.max(MINIMUM, super.getValue(settingStore));
  }
}
