/*
 * Spring component that holds the string resources, profile store and account resolver factory,
 * and for each restore combines them with the caller's retry limits, cancellation token, retry
 * status, snapshot provider factory and telemetry session into a new RestoreContextFactory.
 */
package com.jalvelio.service.restore;

import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.talrotro.telemetry.TelemetrySession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreContextService {

    private final StringResource strRes;
    private final AccountSettingsManager.ProfileStore profileStore;
    private final BackupAccountResolverFactory backupAccountResolverFactory;

    @Autowired
    RestoreContextService(StringResource strRes, AccountSettingsManager.ProfileStore profileStore,
                          BackupAccountResolverFactory backupAccountResolverFactory) {
        this.strRes = strRes;
        this.profileStore = profileStore;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
    }

    /**
     * Each call returns a separate factory; maximumRetryCount and retryDelay go into every
     * RetryManager that factory builds, while the injected collaborators are shared by all
     * factories created here.
     */
    public RestoreContextFactory createFactory(final int maximumRetryCount, final int retryDelay, final CancellationToken cancellationToken,
                                               final RetryStatus retryStatus,
                                               final SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory,
                                               final TelemetrySession telemetrySession) {
        return new RestoreContextFactory(maximumRetryCount, retryDelay, cancellationToken, retryStatus, strRes, profileStore,
                                         snapshotBackupMountPayloadInputProviderFactory, backupAccountResolverFactory, telemetrySession);
    }
}
