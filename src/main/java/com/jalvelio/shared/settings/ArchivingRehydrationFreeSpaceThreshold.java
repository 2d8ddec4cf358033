/*
 * Defines a Spring-managed long setting for the archiving rehydration free-space threshold,
 * defaulting to gigabytes(1L) and floored at -1.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.common.format.ByteUnitSize;
import com.jalvelio.settings.LongSetting;
import com.jalvelio.settings.SettingStore;

import org.springframework.stereotype.Component;

@Component
public class ArchivingRehydrationFreeSpaceThreshold extends LongSetting {
  public final static String KEY = "archiving.rehydration.free.space.threshold";

  public final static int MINIMUM = -1;
  public final static long DEFAULT = ByteUnitSize.gigabytes(1L);

  public ArchivingRehydrationFreeSpaceThreshold() {
    super(KEY, DEFAULT);
  }

  /**
   * The int MINIMUM is widened to long before comparing; any stored value below -1, for example
   * -500, reads back as -1, while -1, zero and positive values are returned as stored.
   */
  @Override
  public long getValue(SettingStore settingStore) {
    return Math.max(super.getValue(settingStore), MINIMUM);
  }
}
