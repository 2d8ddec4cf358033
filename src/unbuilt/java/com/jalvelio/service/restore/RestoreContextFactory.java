/*
 * Builds the RestoreContext a restore reads backup data from. The overload taking credentials
 * builds a RetryManager from the stored retry limits and cancellation token, resolves the storage
 * server and account through a BackupAccountResolver, and hands them to the other overload. That
 * overload logs the account, updates the profile store for non-local types and picks by backup
 * type. Online, rollup and HSM backups get a restore session on the server, local and snapshot
 * backups get a snapshot payload provider, and pending or offline types throw.
 */
package com.jalvelio.service.restore;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.CancellationCheck;
import com.jalvelio.cloud.ClientRestoreType;
import com.jalvelio.cloud.RestoreSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.restore.LocalRestoreContext;
import com.jalvelio.restore.RestoreContext;
import com.jalvelio.restore.StandardRestoreContext;
import com.jalvelio.restore.online.OnlineBackupMountPayloadInputProvider;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreContextFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreContextFactory.class);

    /**
     * maximumRetryCount and retryDelay are passed unchanged to every RetryManager built by the
     * credentials overload.
     */
    private final int maximumRetryCount;
    private final int retryDelay;
    /**
     * Used both for the retry manager's cancellation check and for the online restore session's
     * check.
     */
    private final CancellationToken cancellationToken;
    private final RetryStatus retryStatus;
    private final StringResource strRes;
    private final AccountSettingsManager.ProfileStore profileStore;
    private final SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final TelemetrySession telemetrySession;

    public RestoreContextFactory(int maximumRetryCount, int retryDelay, CancellationToken cancellationToken,
           final RetryStatus retryStatus, @Nonnull StringResource strRes,
                                 final AccountSettingsManager.ProfileStore profileStore,
                                 SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory,
                                 BackupAccountResolverFactory backupAccountResolverFactory,
                                 TelemetrySession telemetrySession) {
        this.maximumRetryCount = maximumRetryCount;
        this.retryDelay = retryDelay;
        this.cancellationToken = cancellationToken;
        // Only strRes is null-checked; a null fails construction with a NullPointerException
        // carrying the message "strRes".
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.retryStatus = retryStatus;
        this.profileStore = profileStore;
        this.snapshotBackupMountPayloadInputProviderFactory = snapshotBackupMountPayloadInputProviderFactory;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.telemetrySession = telemetrySession;
    }

    /**
     * Expects an already resolved server and account; the retry manager passed in is reused for
     * the online restore session.
     */
    public RestoreContext getContext(StorageServer storageServer, Account account, RetryManager retryManager, AccountCredentials credentials,
                                            BackupInfo backupInfo, long restoreDateInSeconds) throws IOException, StoragePlatformException {
        RestoreContext context;
        LOGGER.info(MessageFormat.format(strRes.getString("using.backup.account.0.1.2"),
                account.getGroup(), account.getName(), account.getId()));
        StoragePlatformBackupType platformBackupType = backupInfo.getDescriptor().getType();
        // The profile is stored for every type except LOCAL and SNAPSHOT before the switch, so
        // pending and offline backups update it and then throw.
        if(platformBackupType != StoragePlatformBackupType.LOCAL && platformBackupType != StoragePlatformBackupType.SNAPSHOT) {
            profileStore.update(account.getProfile());
        }
        switch(platformBackupType) {
            case ONLINE:
            case ROLLUP:
            case HSM:
                context = createOnlineRestoreContext(
                        credentials, backupInfo, restoreDateInSeconds, storageServer, retryManager, ClientRestoreType.CLIENT);
                break;
            case LOCAL:
            case SNAPSHOT:
                context = createLocalRestoreContext(backupInfo);
                break;
            // Pending, unknown, unclassified and offline backups cannot be restored from; both
            // failures are UnsupportedOperationException, which is unchecked and absent from the
            // throws clause.
            case IMPORT_PENDING:
            case FINALISE_PENDING:
            case UNKNOWN:
                throw new UnsupportedOperationException("backup still pending");
            case UNCLASSIFIED:
            case OFFLINE:
                throw new UnsupportedOperationException("backup offline");
            // Reached only for a StoragePlatformBackupType constant not listed in the cases above.
            default:
                throw new IllegalStateException("unsupported backup type: " + platformBackupType);
        }
        return context;
    }

    private RestoreContext createOnlineRestoreContext(AccountCredentials credentials, BackupInfo backupInfo, long restoreDateInSeconds,
                                                      StorageServer storageServer, RetryManager retryManager, ClientRestoreType clientRestoreType)
            throws IOException, StoragePlatformException {
        // The session is opened for the backup descriptor's own date, while restoreDateInSeconds
        // goes to StandardRestoreContext; cancellation is checked through a wrapper around the
        // same token.
        RestoreSession session = storageServer.getBackupsManager().createRestoreSession(credentials, backupInfo.getDescriptor().getDateInSeconds(), retryManager, CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken), telemetrySession);
        OnlineBackupMountPayloadInputProvider onlineBackupMountPayloadInputProvider = new OnlineBackupMountPayloadInputProvider(session, retryManager, cancellationToken, strRes);
        // The only caller passes ClientRestoreType.CLIENT.
        return new StandardRestoreContext(clientRestoreType, onlineBackupMountPayloadInputProvider, restoreDateInSeconds, credentials, storageServer);
    }

    private RestoreContext createLocalRestoreContext(BackupInfo backupInfo) throws IOException {
        // Local and snapshot contexts use neither credentials, server nor restore date; only the
        // backup info reaches the provider factory.
        BackupMountPayloadInputProvider backupMountPayloadInputProvider = snapshotBackupMountPayloadInputProviderFactory.create(backupInfo);
        return new LocalRestoreContext(backupMountPayloadInputProvider);
    }

    /**
     * alternateServer is passed to the resolver as given.
     */
    public RestoreContext getContext(AccountCredentials credentials, BackupInfo backupInfo, long restoreDateInSeconds, Optional<String> alternateServer)
            throws IOException, StoragePlatformException, BackupAccountCheckException {
        RetryManager.CancellationCheck cancellationCheck = RetryManager.CancellationCheck.throwBackupPayloadCancelledExceptionIfCancelled(strRes, this.cancellationToken);
        // A new RetryManager per call; the same instance serves account resolution and, for online
        // types, the restore session.
        RetryManager retryManager = new RetryManager(cancellationCheck, maximumRetryCount, retryDelay, retryStatus);
        BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder()
                                                                                  .retryManager(retryManager)
                                                                                  .cancellationToken(cancellationToken)
                                                                                  .alternateServer(alternateServer).build();
        // Resolution runs before any backup type check, so even local and snapshot backups first
        // resolve a server and account.
        BackupAccountResolver.Result result = backupAccountResolver.resolve();
        return getContext(result.getStorageServer(), result.getAccount(), retryManager, credentials, backupInfo, restoreDateInSeconds);
    }
}
