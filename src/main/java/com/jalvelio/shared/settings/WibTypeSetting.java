package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;
import com.jalvelio.settings.SettingStore;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This setting represents the type of WIB: none, system state or all critical.
 * For backwards compatibility, its default is resolved from {@link WibAllCriticalSetting}.
 */
@Component
public class WibTypeSetting extends EnumSetting<WibTypeSetting.WibType> {
  public static final String KEY = "wib.type";

  /*
   The default is supplied lazily so that an unset value falls back to
   ALL_CRITICAL when the legacy {@link WibAllCriticalSetting} is enabled,
   and to NONE otherwise.
   */

  @Autowired
  public WibTypeSetting(WibAllCriticalSetting allCriticalSetting,
                        SettingStore settingStore) {
    // The supplier runs on each read of an unset value, so a later change to wib.all.critical
    // still alters the default; SYSTEM_STATE is never a default.
    super(KEY, () -> allCriticalSetting.getValue(settingStore)
                        ? WibType.ALL_CRITICAL
                        : WibType.NONE,
        WibType.class);
  }

  /**
   * Constant names are what get stored, so renaming one breaks existing settings.
   */
  public enum WibType {
    NONE,
    SYSTEM_STATE ,
    ALL_CRITICAL
    ;
  }
}
