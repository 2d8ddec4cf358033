/*
 * Defines a Spring-managed integer setting for the archiving recall block size, defaulting to
 * kilobytes(256) and floored at kilobytes(64).
 */
package com.jalvelio.shared.settings;

import com.jalvelio.common.format.ByteUnitSize;
import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.SettingStore;

import org.springframework.stereotype.Component;

@Component
public class ArchivingRecallBlockSizeSetting extends IntegerSetting {
  public final static String KEY = "archiving.recall.block.size";

  public final static int MINIMUM = ByteUnitSize.kilobytes(64);
  public final static int DEFAULT = ByteUnitSize.kilobytes(256);

  public ArchivingRecallBlockSizeSetting() {
    super(KEY, DEFAULT);
  }

  /**
   * Returns the larger of the stored value and MINIMUM, so a stored zero or anything under
   * kilobytes(64) reads as kilobytes(64); the default is above the floor and passes through
   * unchanged.
   */
  @Override
  public int getValue(SettingStore settingStore) {
    return Math.max(super.getValue(settingStore), MINIMUM);
  }
}
