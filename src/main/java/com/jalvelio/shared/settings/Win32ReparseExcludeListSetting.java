package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * This setting is for the values of the reparse point we want tell Windows
 * to not traverse through.
 * By design, this should be empty.
 */
@Component
public class Win32ReparseExcludeListSetting extends StringSetting {
  public static final String KEY = "win32.reparse.excludelist";
  /**
   * Empty by design, so nothing is excluded from traversal unless configured.
   */
  public static final String DEFAULT = "";

  public Win32ReparseExcludeListSetting() {
    super(KEY, DEFAULT);
  }
}
