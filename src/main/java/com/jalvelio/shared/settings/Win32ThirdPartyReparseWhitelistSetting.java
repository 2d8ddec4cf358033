package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;

import org.springframework.stereotype.Component;

/**
 * This setting is for the encoded tag values for reparse points we want to backup.
 * By default this is empty.
 */
@Component
public class Win32ThirdPartyReparseWhitelistSetting extends StringSetting {
  public static final String KEY = "win32.reparse.whitelist.thirdparty";
  /**
   * Empty means no third-party reparse tags are backed up by default.
   */
  public static final String DEFAULT = "";

  public Win32ThirdPartyReparseWhitelistSetting() {
    super(KEY, DEFAULT);
  }

}
