/*
 * Declares one factory method that builds a BackupContext for a backup run. It takes the storage
 * platform and server, the account credentials, the start time in seconds, a cancellation token,
 * two RetryManager instances, a BackupOutput, and the status text with its telemetry session.
 */
package com.jalvelio.backup;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.disk.BackupOutput;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;

public interface BackupContextFactory {

    /**
     * Declared to throw IOException, so callers must handle a failure to create the context.
     */
    BackupContext createContext(final StoragePlatform storagePlatform,
                                final StorageServer storageServer,
                                final AccountCredentials accountCredentials,
                                final long backupStartTimeInSeconds,
                                final CancellationToken cancellationToken,
                                final RetryManager cloudCommunicator,
                                final RetryManager retryManager,
                                final BackupOutput backupOutput,
                                final StatusText statusText,
                                final TelemetrySession statusTextTelemetrySession) throws IOException;

}
