/*
 * Registers a Spring-managed enum setting under archiving.open.files, typed to
 * ArchivingOpenFilesMode; EnumSetting receives the key, that enum's own DEFAULT constant and its
 * class token.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;
import com.jalvelio.shared.backup.ArchivingOpenFilesMode;

import org.springframework.stereotype.Component;

@Component
public class ArchivingOpenFilesModeSetting extends EnumSetting<ArchivingOpenFilesMode> {
  public final static String KEY = "archiving.open.files";

  public ArchivingOpenFilesModeSetting() {
    super(KEY, ArchivingOpenFilesMode.DEFAULT, ArchivingOpenFilesMode.class);
  }
}
