/*
 * Contract for an install step that receives account, server, start time and status sink, and
 * reports its outcome as string key/value pairs.
 */
package com.talrotro.archiving.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.StatusText;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

@FunctionalInterface
public interface RehydrationServiceBackupInstaller
{
  /**
   * No-op installer that ignores every argument and returns an empty immutable map.
   */
  public static final RehydrationServiceBackupInstaller EMPTY = (credentials, accountServer, storageServer, startTime, statusText) -> Collections.emptyMap();

  Map<String, String> install(AccountCredentials accountCredentials, String accountServer, StorageServer storageServer,
                              Instant startTime, StatusText statusText);
}
