/*
 * Presents a storage platform backup record as a server entity whose date is read from that record
 * using the string resource. The constructor is private, so instances come only from the
 * Spring-managed `Factory`, which injects the string resource.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.common.StringResource;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

class BackupServerEntityInfo implements EntityStoreFactory.ServerEntityInfo {
  private final StringResource strRes;
  private final StoragePlatformBackupInfo backupInfo;

  private BackupServerEntityInfo(StringResource strRes, final StoragePlatformBackupInfo backupInfo) {
    this.strRes = strRes;
    this.backupInfo = backupInfo;
  }

  @Override
  public Instant getDate() {
    // Asks the record for its date on each call and does not cache the result.
    return backupInfo.getBackupDate(strRes);
  }

  public StoragePlatformBackupInfo getBackupInfo() {
    return backupInfo;
  }

  @Component
  static class Factory {
    private final StringResource strRes;

    @Autowired
    public Factory(StringResource strRes) {
      this.strRes = strRes;
    }

    BackupServerEntityInfo create(final StoragePlatformBackupInfo backupInfo) {
      return new BackupServerEntityInfo(strRes, backupInfo);
    }
  }
}
