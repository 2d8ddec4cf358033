/*
 * Resolves a per-account backup folder from settings and an account credentials id.
 */
package com.jalvelio.service.locations;

import com.jalvelio.settings.SettingStore;

import java.nio.file.Path;
import java.util.UUID;

public interface BackupAccountLocation {

    Path resolvePath(SettingStore settingStore, UUID credentialsId);
}
