/*
 * Builds cleanup tasklets wired to the current account settings. createContext makes a shared
 * token and status text, and createFactory pairs that context with a telemetry session. Each
 * Factory.create call reads settings afresh and assembles a CleanupTasklet whose archive and
 * backup stores are lambdas defined here. The archive store re-queries the server, pausing between
 * polls, until no archive is pending finalization or the connection timeout expires, and returns
 * the list newest first. The backup store lists backups through ListBackupsService under a timer
 * built from the same timeout value.
 */
package com.jalvelio.cleanup;

import com.jalvelio.backup.BackupCleanupService;
import com.jalvelio.backup.IndexCleanupService;
import com.jalvelio.cleanup.services.CleanupService;
import com.jalvelio.cleanup.services.JreCleanupService;
import com.jalvelio.cleanup.services.UpdaterCleanupService;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatformArchiveInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeExpiredException;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.localcopy.LocalCopyCleanupService;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.retries.RetryManagerFactory;
import com.jalvelio.retries.RetryManagerService;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.backup.BackupsInfoResult;
import com.jalvelio.service.backup.ListBackupsService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.ArchiveHistoryLocation;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.jalvelio.systemstate.SystemStateCleanupService;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class CleanupTaskletService {
    /**
     * Used both as the factory's task name and in the timeout exception raised while waiting.
     */
    private static final String TASK_NAME = "Clean up";
    private final StringResource strRes;
    private final ThreadControl threadControl;
    private final CleanupTaskletStorageService storageService;
    private final AccountSettingsManager accountSettingsManager;
    private final RetryManagerService retryManagerService;
    private final ArchiveHistoryLocation archiveHistoryLocation;
    private final BackupHistoryLocation backupHistoryLocation;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider;
    private final LocalCopyFeatureService localCopyFeatureService;
    private final ListBackupsService listBackupsService;
    private final BackupCleanupService backupCleanupService;
    private final IndexCleanupService indexCleanupService;
    private final LocalCopyCleanupService localCopyCleanupService;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final SystemStateCleanupService systemStateCleanupService;
    private final ConnectionTimeoutSetting connectionTimeoutSetting;
    private final UpdaterCleanupService updaterCleanupService;
    private final JreCleanupService jreCleanupService;

    /**
     * Injection is optional: with no CleanupService beans, this empty list remains, and the same
     * collection is passed to every tasklet.
     */
    @Autowired(required = false)
    private Collection<CleanupService> cleanupServices = Lists.newArrayList();

    @Autowired
    CleanupTaskletService(StringResource strRes, ThreadControl threadControl,
                          CleanupTaskletStorageService storageService, AccountSettingsManager accountSettingsManager,
                          RetryManagerService retryManagerService,
                          ArchiveHistoryLocation archiveHistoryLocation, BackupHistoryLocation backupHistoryLocation,
                          NetworkConnectionManagerFactoryProvider networkConnectionManagerFactoryProvider,
                          LocalCopyFeatureService localCopyFeatureService, ListBackupsService listBackupsService,
                          BackupCleanupService backupCleanupService,
                          IndexCleanupService indexCleanupService, LocalCopyCleanupService localCopyCleanupService,
                          BackupAccountResolverFactory backupAccountResolverFactory,
                          SystemStateCleanupService systemStateCleanupService,
                          ConnectionTimeoutSetting connectionTimeoutSetting,
                          UpdaterCleanupService updaterCleanupService,
                          JreCleanupService jreCleanupService) {
        this.strRes = strRes;
        this.threadControl = threadControl;
        this.storageService = storageService;
        this.accountSettingsManager = accountSettingsManager;
        this.retryManagerService = retryManagerService;
        this.archiveHistoryLocation = archiveHistoryLocation;
        this.backupHistoryLocation = backupHistoryLocation;
        this.networkConnectionManagerFactoryProvider = networkConnectionManagerFactoryProvider;
        this.localCopyFeatureService = localCopyFeatureService;
        this.listBackupsService = listBackupsService;
        this.backupCleanupService = backupCleanupService;
        this.indexCleanupService = indexCleanupService;
        this.localCopyCleanupService = localCopyCleanupService;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.systemStateCleanupService = systemStateCleanupService;
        this.connectionTimeoutSetting = connectionTimeoutSetting;
        this.updaterCleanupService = updaterCleanupService;
        this.jreCleanupService = jreCleanupService;
    }

    /**
     * Each call makes a new token and status text; only tasklets whose factories share this
     * context share them.
     */
    CleanupTaskletContext createContext() {
        return new CleanupTaskletContext(new CancellationToken(), new StatusText());
    }

    Tasklet.Factory createFactory(CleanupTaskletContext context, TelemetrySession telemetrySession) {
        return new Factory(context, telemetrySession);
    }

    /**
     * Binds one context and telemetry session; each create call builds an independent tasklet that
     * shares those two.
     */
    private class Factory implements Tasklet.Factory {
        private final CleanupTaskletContext context;
        private final TelemetrySession telemetrySession;

        private Factory(CleanupTaskletContext context, TelemetrySession telemetrySession) {
            this.context = context;
            this.telemetrySession = telemetrySession;
        }

        @Override
        public String getTaskName() {
            return TASK_NAME;
        }

        /**
         * Settings, paths, the local-copy model and the timeout are read here at creation, so a
         * later settings change does not reach an already created tasklet.
         */
        @Override
        public Tasklet create(Instant startTime) {
            SettingStore settingStore = accountSettingsManager.getSettingStore();
            CancellationToken cancellationToken = context.getCancellationToken();
            // One retry status and retry factory per tasklet; each archive listing makes its own
            // RetryManager from the factory.
            final RetryStatus retryStatus = new RetryStatus();
            RetryManagerFactory retryManagerFactory = retryManagerService.create(
                    settingStore, cancellationToken, retryStatus
            );
            BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder()
                    .cancellationToken(cancellationToken)
                    .telemetrySession(telemetrySession)
                    .build();
            Path archivesPath = archiveHistoryLocation.resolvePath(settingStore);
            Path backupsPath = backupHistoryLocation.resolvePath(settingStore);
            LocalCopyModel localCopyModel = localCopyFeatureService.getModel();
            // Captured by both store lambdas, which build a fresh TimeoutTimer from it on every
            // call.
            long timeoutSettingValue = connectionTimeoutSetting.getValue(settingStore);
            CleanupTasklet.ArchiveStore archiveStore = (credentials, archiveServer) -> {
                TimeoutTimer timer = new TimeoutTimer(timeoutSettingValue);
                RetryManager retryManager = retryManagerFactory.create();
                AwaitEntityList awaitEntityList = new AwaitEntityList(
                        strRes, threadControl, context.getStatusText(), timer,
                        "archive.waiting.for.finalisation", "archive.finalising",
                        "archive.finalisation.finished");
                // The list is accepted once no archive reports a pending finalization; an empty
                // list passes at once.
                Predicate<List<StoragePlatformArchiveInfo>> predicate = list -> list.stream()
                        .noneMatch(StoragePlatformArchiveInfo::isFinalizePending);
                // The query runs again on every poll, so each attempt fetches and sorts a fresh
                // list.
                return awaitEntityList.on(() -> {
                    // Sorts descending by archive date. For example, archives at 09:00, 11:00 and
                    // 10:00 come back as 11:00, 10:00, 09:00, which CleanupTasklet relies on when
                    // it takes the first date as its cutoff.
                    Ordering<StoragePlatformArchiveInfo> entityInfoOrdering = Ordering.natural()
                            .onResultOf(StoragePlatformArchiveInfo::getArchiveDate)
                            .reverse();
                    return entityInfoOrdering.sortedCopy(
                            archiveServer.getArchivesManager().getList(
                                    credentials, retryManager, cancellationToken::check, true, telemetrySession
                            ));
                }, predicate);
            };
            CleanupTasklet.BackupStore backupStore = (credentials, backupLocationFactory, backupLocationSources) -> {
                TimeoutTimer timer = new TimeoutTimer(timeoutSettingValue);
                BackupsInfoResult result = listBackupsService.getBackupsInfoResult(
                        credentials, backupLocationFactory, backupLocationSources, settingStore,
                        context.getStatusText(), true, timer, telemetrySession);
                // Copied into a new ArrayList so the tasklet gets a list of its own.
                return new ArrayList<>(result.getBackupInfoList());
            };
            // The storage service is passed as the tasklet's Storage implementation.
            return new CleanupTasklet(strRes, storageService, cancellationToken, archivesPath, backupsPath,
                    backupAccountResolver, networkConnectionManagerFactoryProvider.snap(),
                    localCopyModel, archiveStore, backupStore, backupCleanupService,
                    indexCleanupService, localCopyCleanupService,
                    systemStateCleanupService, updaterCleanupService, jreCleanupService, cleanupServices);
        }
    }

    /**
     * Re-runs a query until a predicate accepts its result, announcing the wait once through the
     * log and the status text. The three keys name the waiting log message, the status text and
     * the finished log message.
     */
    private static class AwaitEntityList {
        private static final Logger LOGGER = LoggerFactory.getLogger(AwaitEntityList.class);
        private final StringResource strRes;
        private final ThreadControl threadControl;
        private final StatusText statusText;
        private final TimeoutTimer timer;
        private final String waitingKey;
        private final String statusKey;
        private final String waitedKey;

        AwaitEntityList(StringResource strRes, ThreadControl threadControl, StatusText statusText, TimeoutTimer timer,
                        String waitingKey, String statusKey, String waitedKey) {
            this.strRes = strRes;
            this.threadControl = threadControl;
            this.statusText = statusText;
            this.timer = timer;
            this.waitingKey = waitingKey;
            this.statusKey = statusKey;
            this.waitedKey = waitedKey;
        }

        <T> T on(Query<T> query, Predicate<T> predicate) throws InterruptedException, IOException, StoragePlatformException {
            timer.reset();
            int waitCount = 0;
            try {
                while (true) {
                    // Checked before each query, including the first, so an already expired timer
                    // fails without querying.
                    if (timer.expired()) {
                        throw new TimeExpiredException(strRes, TASK_NAME);
                    }
                    T result = query.execute();
                    if (predicate.test(result)) {
                        // The finished message is logged only if at least one wait happened.
                        if (waitCount > 0) {
                            LOGGER.info(strRes.format(waitedKey));
                        }
                        return result;
                    }
                    // The wait is announced only on the first failed check, not on every poll.
                    if (waitCount == 0) {
                        LOGGER.info(strRes.format(waitingKey));
                        statusText.set(StatusLevel.INFO, strRes.format(statusKey));
                    }
                    waitCount++;

                    threadControl.sleep(1000);
                }
            } finally {
                // Logged on every exit, whether the wait returns, times out or throws.
                LOGGER.debug(strRes.format("ui.process.status.complete.0", "Cleanup tasklet execution"));
            }
        }

        /**
         * Works like a supplier but may throw the listing call's checked exceptions.
         */
        interface Query<T> {
            T execute() throws IOException, StoragePlatformException;
        }
    }
}
