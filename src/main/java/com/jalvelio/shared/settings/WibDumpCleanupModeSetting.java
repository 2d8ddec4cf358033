package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This manages the cleanup mode for WIB dump files.
 */
@Component
public class WibDumpCleanupModeSetting extends EnumSetting<WibDumpCleanupModeSetting.WibCleanupMode> {
  public static final String KEY = "wib.dump.cleanup.mode";

  @Autowired
  public WibDumpCleanupModeSetting() {
    // The default is the DEFAULT constant, which stands for a setting not yet upgraded, not any
    // particular cleanup behaviour.
    super(KEY, WibCleanupMode.DEFAULT, WibCleanupMode.class);
  }

  /**
   * Constants are presumably stored by name, so renaming or removing one can leave stored values
   * that no longer map to a constant.
   */
  public enum WibCleanupMode {
    /**
     * This is the default, a non-upgraded setting.
     */
    DEFAULT,
    /**
     * This will instruct WIB to only remove old dump files before creating
     * a new dump.
     */
    BEFORE,
    /**
     * This will instruct WIB to remove old dumps only after completing transfer of the dump.
     */
    AFTER,
    /**
     * This will cause WIB to remove old dumps both before and after creating new dump.
     */
    BOTH,
    /**
     * This will cause WIB to not remove old dumps at all.
     */
    NEVER
  }
}
