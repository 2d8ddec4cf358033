package com.jalvelio.shared.settings;

import com.jalvelio.settings.BooleanSetting;

import org.springframework.stereotype.Component;

/**
 * This controls if WIB will cleanup dump files once they are transferred to the server.
 * This setting by itself has been superseded by {@link WibDumpCleanupModeSetting}. We
 * do keep this variable for legacy compatibility.
 * It will default to <b>false</b>.
 */
@Component
public class WibDumpCleanupSetting extends BooleanSetting {
  public static final String KEY = "wib.dump.cleanup";
  /**
   * Cleanup stays off until enabled, and WibDumpCleanupModeSetting now supersedes it.
   */
  public static final boolean DEFAULT = false;

  public WibDumpCleanupSetting() {
    super(KEY, DEFAULT);
  }
}
