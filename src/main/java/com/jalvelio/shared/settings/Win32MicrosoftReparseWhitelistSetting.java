package com.jalvelio.shared.settings;

import com.jalvelio.settings.StringSetting;
import com.google.common.base.Joiner;

import org.springframework.stereotype.Component;

/**
 * This setting is for the encoded Tag values for the microsoft reparse
 * points that we want to backup.
 */
@Component
public class Win32MicrosoftReparseWhitelistSetting extends StringSetting {
  /**
   * These strings are written in hex text form, and their order sets the order of the joined
   * default.
   */
  private static final String IO_REPARSE_TAG_MOUNT_POINT = "0xA0000003";
  private static final String IO_REPARSE_TAG_SYMLINK = "0xA000000C";
  private static final String IO_REPARSE_TAG_APP_EXEC_LINK = "0x8000001B";
  private static final String IO_REPARSE_TAG_WCI = "0x80000018";
  public static final String KEY = "win32.reparse.whitelist.microsoft";
  /**
   * The default is the four tags joined with commas and no spaces, so parsers of this value split
   * on ','.
   */
  public static final String DEFAULT = Joiner.on(',').join(
      IO_REPARSE_TAG_MOUNT_POINT,
      IO_REPARSE_TAG_SYMLINK,
      IO_REPARSE_TAG_APP_EXEC_LINK,
      IO_REPARSE_TAG_WCI);

  public Win32MicrosoftReparseWhitelistSetting() {
    super(KEY, DEFAULT);
  }
}
