/*
 * Builds the RestoreContext for a backup: an online context backed by a remote restore session, or
 * a local context backed by a snapshot payload provider. The four-argument getContext builds a
 * RetryManager from the configured count, delay and status, resolves the storage server and
 * account through a BackupAccountResolver, then hands off to the six-argument getContext. That
 * method refreshes the local profile for remote backup types and then dispatches on the backup's
 * platform type, rejecting pending and offline types. One cancellation token is shared by the
 * retry manager, the account resolver, the restore session and the online payload provider.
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

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Optional;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestoreContextFactory
{
	private static final Logger LOGGER = LoggerFactory.getLogger(RestoreContextFactory.class);

	/**
	 * Retry count and delay are passed unchanged to every RetryManager built in the four-argument
	 * getContext; their units are set by RetryManager, not here.
	 */
	private final int maximumRetryCount;
	private final int retryDelay;
	private final CancellationToken cancellationToken;
	private final RetryStatus retryStatus;
	private final StringResource strRes;
	private final AccountSettingsManager.ProfileStore profileStore;
	private final SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory;
	private final BackupAccountResolverFactory backupAccountResolverFactory;
	private final TelemetrySession telemetrySession;

	public RestoreContextFactory(int maximumRetryCount, int retryDelay, CancellationToken cancellationToken, RetryStatus retryStatus,
								 @Nonnull StringResource strRes, AccountSettingsManager.ProfileStore profileStore,
								 SnapshotBackupMountPayloadInputProviderFactory snapshotBackupMountPayloadInputProviderFactory,
								 BackupAccountResolverFactory backupAccountResolverFactory,
								 TelemetrySession telemetrySession)
	{
		this.maximumRetryCount = maximumRetryCount;
		this.retryDelay = retryDelay;
		this.cancellationToken = cancellationToken;
		// Only strRes is null-checked; the other collaborators are stored as given.
		this.strRes = Preconditions.checkNotNull(strRes, "strRes");
		this.retryStatus = retryStatus;
		this.profileStore = profileStore;
		this.snapshotBackupMountPayloadInputProviderFactory = snapshotBackupMountPayloadInputProviderFactory;
		this.backupAccountResolverFactory = backupAccountResolverFactory;
		this.telemetrySession = telemetrySession;
	}

	/**
	 * Takes an already resolved server, account and retry manager, so account resolution is
	 * skipped; the four-argument overload ends here after resolving them.
	 */
	public RestoreContext getContext(StorageServer storageServer, Account account, RetryManager retryManager, AccountCredentials credentials,
									 final BackupInfo backupInfo, final long restoreDateInSeconds) throws IOException, StoragePlatformException
	{
		LOGGER.info(MessageFormat.format(strRes.getString("using.backup.account.0.1.2"), account.getGroup(), account.getName(),
				account.getId()));

		StoragePlatformBackupType platformBackupType = backupInfo.getDescriptor().getType();
		// The profile update runs before the switch, so it also runs for pending and offline types
		// that then throw; LOCAL and SNAPSHOT never touch the profile store.
		if(platformBackupType != StoragePlatformBackupType.LOCAL && platformBackupType != StoragePlatformBackupType.SNAPSHOT)
		{
			/* update local profile with remote */
			profileStore.update(account.getProfile());
		}

		switch(platformBackupType)
		{
			case IMPORT_PENDING:
			case FINALISE_PENDING:
			case UNKNOWN:
				throw new UnsupportedOperationException("backup still pending");
			case OFFLINE:
			case UNCLASSIFIED:
				throw new UnsupportedOperationException("backup offline");
			case ROLLUP:
			case HSM:
			case ONLINE:
				// ROLLUP, HSM and ONLINE backups are all read through a remote restore session,
				// and this path always uses the CLIENT restore type.
				return createOnlineRestoreContext(credentials, backupInfo, restoreDateInSeconds, storageServer, retryManager, ClientRestoreType.CLIENT);
			case LOCAL:
			case SNAPSHOT:
				return createLocalRestoreContext(backupInfo);
			default:
				// Reached only for enum constants not listed in the cases above.
				throw new IllegalStateException("unsupported backup type: " + platformBackupType);
		}
	}

	private RestoreContext createOnlineRestoreContext(AccountCredentials credentials, BackupInfo backupInfo,
													  long restoreDateInSeconds, StorageServer storageServer,
													  RetryManager retryManager, ClientRestoreType clientRestoreType)
			throws IOException, StoragePlatformException
	{
		// The session is opened for the backup's own date from its descriptor, while
		// restoreDateInSeconds is passed on separately to StandardRestoreContext. The cancellation
		// check wraps the shared token.
		RestoreSession session = storageServer.getBackupsManager().createRestoreSession(
				credentials,
				backupInfo.getDescriptor().getDateInSeconds(),
				retryManager,
				CancellationCheck.throwInterruptedExceptionIfCancelled(cancellationToken),
				telemetrySession);

		// The payload provider reuses the same retry manager and cancellation token as the
		// session, so retries and cancellation behave alike for both.
		OnlineBackupMountPayloadInputProvider onlineBackupMountPayloadInputProvider =
				new OnlineBackupMountPayloadInputProvider(session, retryManager, cancellationToken, strRes);

		return new StandardRestoreContext(clientRestoreType, onlineBackupMountPayloadInputProvider, restoreDateInSeconds, credentials, storageServer);
	}

	/**
	 * Needs no server, credentials or retry manager; everything comes from the snapshot factory
	 * reading backupInfo.
	 */
	private RestoreContext createLocalRestoreContext(BackupInfo backupInfo)
			throws IOException
	{
		BackupMountPayloadInputProvider backupMountPayloadInputProvider =
				snapshotBackupMountPayloadInputProviderFactory.create(backupInfo);

		return new LocalRestoreContext(backupMountPayloadInputProvider);
	}

	/**
	 * Each call creates a new RetryManager, so retry state is not carried from one restore to the
	 * next. Its cancellation check comes from RetryManager.CancellationCheck, a different type
	 * from the one handed to createRestoreSession. Failures to resolve an account surface as
	 * BackupAccountCheckException.
	 */
	public RestoreContext getContext(AccountCredentials credentials, final BackupInfo backupInfo, final long restoreDateInSeconds,
									 Optional<String> alternateServer)
			throws IOException, StoragePlatformException, BackupAccountCheckException
	{
		RetryManager.CancellationCheck cancellationCheck = RetryManager.CancellationCheck.throwBackupPayloadCancelledExceptionIfCancelled(
				strRes, cancellationToken);

		RetryManager retryManager = new RetryManager(
				cancellationCheck,
				maximumRetryCount,
				retryDelay,
				retryStatus);

		// alternateServer is passed to the resolver as given; an empty Optional lets the resolver
		// choose the server.
		BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder()
				.retryManager(retryManager)
				.cancellationToken(cancellationToken)
				.alternateServer(alternateServer)
				.build();

		BackupAccountResolver.Result result = backupAccountResolver.resolve();

		// The retry manager built above is reused for the session and payload provider created
		// downstream.
		return getContext(result.getStorageServer(), result.getAccount(), retryManager, credentials, backupInfo, restoreDateInSeconds);
	}
}
