/*
 * Defines a Spring-managed long setting for the archiving minimum file size whose getter never
 * returns less than a fixed floor.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.common.format.ByteUnitSize;
import com.jalvelio.settings.LongSetting;
import com.jalvelio.settings.SettingStore;

import org.springframework.stereotype.Component;

@Component
public class ArchivingMinimumFileSizeSetting extends LongSetting {
  public final static String KEY = "archiving.minimum.file.size";

  public final static long MINIMUM = ByteUnitSize.kilobytes(1L);
  public final static long DEFAULT = ByteUnitSize.kilobytes(1L);

  public ArchivingMinimumFileSizeSetting() {
    super(KEY, DEFAULT);
  }

  /**
   * Raises the stored value to MINIMUM when it is lower; since MINIMUM equals DEFAULT, a stored
   * zero or negative reads back as kilobytes(1L), and anything larger is returned as stored.
   */
  @Override
  public long getValue(SettingStore settingStore) {
    return Math.max(MINIMUM, super.getValue(settingStore));
  }
}
