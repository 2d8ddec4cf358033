/*
 * Builds one OnlineBackupContext for each call. It combines settings fixed when the factory is
 * made (string resources, tree paths, security, layouts, connection pool size and parameters,
 * heartbeat timeout, abortion token, utilisation provider, executor, staging flag, issue handler
 * and key filter) with the values given for each run: platform, server, credentials, backup date,
 * cancellation token, the two retry managers, output, status text and telemetry. Each context gets
 * a new BackupSessionSettingUpdater, while all updaters share one scheduled executor. The abortion
 * token and the utilisation provider are the same for every context, whereas cancellation comes
 * from each call.
 */
package com.jalvelio.backup.online;

import com.jalvelio.backup.BackupAnalysisIssueConsolidator;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupContextFactory;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.BackupOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.security.SecurityServiceProvider;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.util.concurrent.ScheduledExecutorService;

public class OnlineBackupContextFactory implements BackupContextFactory {
    /**
     * The same abortion token goes to every context this factory builds.
     */
    private final AbortionToken abortionToken;
    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final SecurityServiceProvider securityServiceProvider;
    private final LayoutService layoutService;
    private final BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator;
    private final int connectionPoolSize;
    private final OioConnectionParameters oioConnectionParameters;
    private final int heartbeatTimeoutInMillis;
    private final NetworkUtilisationProvider networkUtilisationProvider;
    /**
     * Runs the settings updater of every context; nothing in this factory shuts it down.
     */
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * Decides for every context whether abort skips deleting the backup and which client backup
     * type is reported.
     */
    private final boolean useStagedBackups;
    private final IssueHandler issueHandler;
    private final ExtraDataKeyFilter extraDataKeyFilter;

    public OnlineBackupContextFactory(StringResource strRes,
                                      TreePathFactory treePathFactory,
                                      SecurityServiceProvider securityServiceProvider,
                                      LayoutService layoutService,
                                      BackupAnalysisIssueConsolidator backupAnalysisIssueConsolidator,
                                      int connectionPoolSize,
                                      OioConnectionParameters oioConnectionParameters,
                                      int heartbeatTimeoutInMillis,
                                      AbortionToken abortionToken,
                                      NetworkUtilisationProvider networkUtilisationProvider,
                                      ScheduledExecutorService scheduledExecutorService,
                                      boolean useStagedBackups, IssueHandler issueHandler, ExtraDataKeyFilter extraDataKeyFilter) {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.securityServiceProvider = securityServiceProvider;
        this.layoutService = layoutService;
        this.backupAnalysisIssueConsolidator = backupAnalysisIssueConsolidator;
        this.connectionPoolSize = connectionPoolSize;
        this.oioConnectionParameters = oioConnectionParameters;
        this.heartbeatTimeoutInMillis = heartbeatTimeoutInMillis;
        this.abortionToken = abortionToken;
        this.networkUtilisationProvider = networkUtilisationProvider;
        this.scheduledExecutorService = scheduledExecutorService;
        this.issueHandler = issueHandler;
        this.useStagedBackups = useStagedBackups;
        this.extraDataKeyFilter = extraDataKeyFilter;
    }

    @Override
    public BackupContext createContext(StoragePlatform storagePlatform, StorageServer storageServer,
                                       AccountCredentials credentials, long backupDateInSeconds, CancellationToken cancellationToken, RetryManager retryManager, RetryManager backupSessionRetryManager, BackupOutput backupOutput, StatusText statusText,
                                       TelemetrySession telemetrySession) {
        // A null string resource is only caught here, when a context is built, and it fails with a
        // NullPointerException whose message is "strRes".
        Preconditions.checkNotNull(strRes, "strRes");

        // A new updater is needed for each context because an updater accepts startUpdate only
        // once and cannot be restarted after stopUpdate.
        BackupSessionSettingUpdater backupSessionSettingUpdater = new BackupSessionSettingUpdater(strRes, scheduledExecutorService);

        // The arguments are matched by position: retryManager and backupSessionRetryManager have
        // the same type, so swapping them would still compile but would mix up the per-call
        // retries with the session-creation retries.
        return new OnlineBackupContext(treePathFactory, securityServiceProvider, storagePlatform, storageServer, credentials,
                backupOutput, backupDateInSeconds, connectionPoolSize, oioConnectionParameters, heartbeatTimeoutInMillis,
                cancellationToken, abortionToken, strRes, layoutService, retryManager, backupSessionRetryManager,
                networkUtilisationProvider, backupSessionSettingUpdater, backupAnalysisIssueConsolidator, issueHandler, useStagedBackups, statusText,
                extraDataKeyFilter, telemetrySession);
    }
}
