/*
 * Lists the backups for a location by passing the server's backup descriptions and an online
 * location factory for the path to ListBackupsService. Each listed backup becomes a
 * LocalEntityInfo with its path, date and an online flag. The result keeps the order the service
 * returns, and an IOException is rethrown as an unchecked BackupLoadException.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.service.backup.ListBackupsService;
import com.jalvelio.service.stubs.EntityStoreFactory.LocalEntityInfo;
import com.jalvelio.service.stubs.EntityStoreFactory.LocalEntityManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
class LocalBackupManager implements LocalEntityManager<BackupServerEntityInfo> {
  private final ListBackupsService listBackupsService;

  LocalBackupManager(ListBackupsService listBackupsService) {
    this.listBackupsService = listBackupsService;
  }

  @Override
  public List<LocalEntityInfo> getEntityList(AccountCredentials credentials,
                                             Path locationPath,
                                             List<BackupServerEntityInfo> serverEntities) {
    try {
      return listBackupsService.listBackups(credentials, new OnlineBackupLocationFactory(locationPath), serverEntities.stream().map(BackupServerEntityInfo::getBackupInfo).collect(Collectors.toList()))
              .stream()
              .map(b -> (new LocalEntityInfo(Optional.of(Paths.get(b.getPath())), b.getDate(), b.getType() == BackupType.ONLINE)))
              .collect(Collectors.toList());
    } catch (IOException ex) {
      throw new BackupLoadException(ex);
    }
  }

  private static class BackupLoadException extends RuntimeException {
    BackupLoadException(Throwable cause) {
      super(cause);
    }
  }
}
