/*
 * Declares how the sorted list of remote stored backups is fetched for an account. A short
 * overload serves callers that need no telemetry or extra flags.
 */
package com.jalvelio.service.storedbackups;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

public interface RemoteBackupsListProvider {
    /**
     * Both overloads declare the same checked exceptions, so callers of this short form must still
     * handle storage, I/O and account-check failures.
     */
    default List<StoragePlatformBackupInfo> getRemoteSortedBackups(
            SettingStore settings,
            AccountCredentials scope,
            CancellationToken cancellationToken
    ) throws StoragePlatformException, IOException, BackupAccountCheckException {

        // Fills in defaults: telemetry is discarded via NO_OP, lastJob is false, lastRun is true
        // and lastAccess is empty, so implementers only need to provide the full overload.
        return getRemoteSortedBackups(settings, scope, cancellationToken,
                TelemetrySession.NO_OP, false, true, Optional.empty());
    }

    List<StoragePlatformBackupInfo> getRemoteSortedBackups(
            SettingStore settings,
            AccountCredentials scope,
            CancellationToken cancellationToken,
            TelemetrySession telemetrySession,
            boolean lastJob,
            boolean lastRun,
            Optional<String> lastAccess
    ) throws StoragePlatformException, IOException, BackupAccountCheckException;
}
