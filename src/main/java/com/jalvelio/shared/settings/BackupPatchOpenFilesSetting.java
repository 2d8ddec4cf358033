/*
 * Registers a Spring-managed enum setting under backup.patch.open.files, typed to
 * PatchOpenFilesMode, passing that enum's DEFAULT constant and class token to EnumSetting.
 */
package com.jalvelio.shared.settings;

import com.jalvelio.settings.EnumSetting;
import com.jalvelio.shared.backup.PatchOpenFilesMode;

import org.springframework.stereotype.Component;

@Component
public class BackupPatchOpenFilesSetting extends EnumSetting<PatchOpenFilesMode> {
  public final static String KEY = "backup.patch.open.files";

  public BackupPatchOpenFilesSetting() {
    super(KEY, PatchOpenFilesMode.DEFAULT, PatchOpenFilesMode.class);
  }
}
