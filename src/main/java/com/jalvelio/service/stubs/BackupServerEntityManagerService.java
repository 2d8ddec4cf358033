/*
 * Lists the backups on a backup server and wraps each one as a `BackupServerEntityInfo`. `create`
 * binds the server, credentials, cancellation token and telemetry session into a `Manager`. Each
 * `getEntityList` call queries the server's backups manager once, with retries disabled and
 * cancellation delegated to the token. The results are mapped in the order the server returns
 * them. Checked storage platform and I/O failures are rethrown unchecked, because the interface
 * method declares no exceptions.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.BackupServer;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class BackupServerEntityManagerService {
  private final BackupServerEntityInfo.Factory factory;

  @Autowired
  BackupServerEntityManagerService(BackupServerEntityInfo.Factory factory) {
    this.factory = factory;
  }

  EntityStoreFactory.ServerEntityManager<BackupServerEntityInfo> create(
      final BackupServer server,
      final AccountCredentials credentials,
      final CancellationToken cancellationToken,
      TelemetrySession telemetrySession) {
    return new Manager(server, credentials, cancellationToken, telemetrySession);
  }

  /**
   * Unchecked wrapper that keeps the original message and cause of a failed backup list query.
   */
  private static class BackupListQueryException extends RuntimeException {

    BackupListQueryException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }

  private class Manager implements EntityStoreFactory.ServerEntityManager<BackupServerEntityInfo> {
    private final BackupServer server;
    private final AccountCredentials credentials;
    private final CancellationToken cancellationToken;
    private final TelemetrySession telemetrySession;

    Manager(
        final BackupServer server,
        final AccountCredentials credentials,
        final CancellationToken cancellationToken,
        TelemetrySession telemetrySession) {
      this.server = server;
      this.credentials = credentials;
      this.cancellationToken = cancellationToken;
      this.telemetrySession = telemetrySession;
    }

    @Override
    public List<BackupServerEntityInfo> getEntityList() {
      try {
        // Issues a new remote query on every call, so callers that need the list more than once
        // should keep the result.
        return server.getBackupsManager().getBackupList(
            credentials,
            RetryManager.disabled(),
            CancellationCheck.delegateToCancellationTokenCheck(cancellationToken),
            true,
            telemetrySession)
            .stream()
            .map(factory::create)
            .collect(Collectors.toList());
      } catch (StoragePlatformException | IOException e) {
        throw new BackupListQueryException(e.getMessage(), e);
      }
    }
  }
}
