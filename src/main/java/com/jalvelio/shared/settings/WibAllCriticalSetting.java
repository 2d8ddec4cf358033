package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * The WIB All Critical Setting mimics Windows's functionality by only
 * backing up critical volumes (OS Volumes).
 * @deprecated This setting has been superseded by {@link WibTypeSetting},
 * which still uses it to resolve its default value.
 */
@Component
@Deprecated
public class WibAllCriticalSetting extends BooleanSetting {
  /**
   * Still registered as a component because WibTypeSetting reads it to work out its own default.
   */
  public static final String KEY = "wib.all.critical";
  /**
   * With false here, an unset wib.type resolves to NONE.
   */
  public static final boolean DEFAULT = false;

  public WibAllCriticalSetting() {
    super(KEY, DEFAULT);
  }
}
