/*
 * Stores a sync token in the settings store through the last-backup-session-id setting. Reading
 * treats a missing or blank value as no token. Writing sets the new value and then asks the commit
 * service to commit the store.
 */
package com.jalvelio.cloud.sync;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.SettingStoreCommitService;
import com.jalvelio.shared.settings.LastBackupSessionIdSetting;
import com.google.common.base.Strings;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class LastOnlineBackupSyncTokenService implements SyncTokenService {

  private final LastBackupSessionIdSetting setting;
  private final SettingStore store;
  private final SettingStoreCommitService commitService;

  @Autowired
  LastOnlineBackupSyncTokenService(
      LastBackupSessionIdSetting setting,
      SettingStore store,
      SettingStoreCommitService commitService) {
    this.setting = setting;
    this.store = store;
    this.commitService = commitService;
  }

  @Override
  public Optional<String> getToken() {
    String settingValue = setting.getValue(store);
    // Guava's emptyToNull maps both null and "" to null, so callers get Optional.empty() in either
    // case rather than an empty token.
    return Optional.ofNullable(Strings.emptyToNull(settingValue));
  }

  @Override
  public void commit(String token) {
    setting.setValue(store, token);
    // This runs after setValue so the new token is part of what gets committed.
    commitService.commit();
  }
}
