/*
 * Decides whether local copies need rolling up and runs the rollup as a queued task. The check
 * after each backup and the task itself both build a Listing of online backups and local copies,
 * then let check classify the state. Only ROLLUP_REQUIRED and BASE_COPY_FULL queue the task. The
 * task checks again on a fresh listing and rolls the target's incremental chain onto its full base
 * when there is a target. After that it runs the local copy clean-up. Its mount progress list and
 * outside-retention count are shared between execute and getStatus.
 */
package com.jalvelio.service.local.copy;

import com.jalvelio.StoragePlatformBackupType;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfoFactory;
import com.jalvelio.backup.BackupMetadata;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.snapshot.LocalCopyRollup;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.localcopy.RollupCheckResult;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.RollupMountProgress;
import com.jalvelio.dto.tasks.RollupMountSuccess;
import com.jalvelio.dto.tasks.RollupProgress;
import com.jalvelio.dto.tasks.RollupSuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.localcopy.LocalCopyCleanupService;
import com.jalvelio.localcopy.LocalCopyListBackupService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.backup.BackupLocationSource;
import com.jalvelio.service.backup.BackupsInfoResult;
import com.jalvelio.service.backup.ListBackupsService;
import com.jalvelio.service.email.EmailReportMessengerFactory;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskFileLogConfigurationFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The local copy rollup ("LocalCopyRollupTask", which the UI follows): once there are more local
 * copies than the number kept, the oldest copy kept is rolled up into a full copy (its chain of
 * incremental copies onto the full copy below it, {@link LocalCopyRollup}), after which the local
 * copy clean-up removes the copies before it. A backup that writes a local copy queues the task
 * when the check says there is something to roll up.
 */
@Service
public class LocalCopyRollupService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyRollupService.class);
    /**
     * Key under which the task is queued in the task registry.
     */
    static final String TASK_NAME = "LocalCopyRollupTask";

    private final TaskRegistry taskRegistry;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final TaskFileLogConfigurationFactory logConfigurationFactory;
    private final AccountSettingsManager accountSettingsManager;
    private final Locations locations;
    private final ListBackupsService listBackupsService;
    private final LocalCopyFeatureService localCopyFeatureService;
    private final LocalCopyListBackupService localCopyListBackupService;
    private final LocalCopyCleanupService localCopyCleanupService;
    private final BackupMetadataService backupMetadataService;
    private final SecurityServiceProvider securityServiceProvider;
    private final ConnectionTimeoutSetting connectionTimeoutSetting;
    private final StringResource strRes;
    private final FileService fileService;
    private final BackupFinder backupFinder;
    private final LocalCopyOpenBackupFactoryService openBackupFactory;
    private final EmailReportMessengerFactory emailReports;

    @Autowired
    public LocalCopyRollupService(TaskRegistry taskRegistry, SimpleTaskBuilderFactory taskBuilderFactory,
                                  TaskFileLogConfigurationFactory logConfigurationFactory,
                                  AccountSettingsManager accountSettingsManager, Locations locations,
                                  ListBackupsService listBackupsService, LocalCopyFeatureService localCopyFeatureService,
                                  LocalCopyListBackupService localCopyListBackupService,
                                  LocalCopyCleanupService localCopyCleanupService,
                                  BackupMetadataService backupMetadataService, LayoutService layoutService,
                                  SecurityServiceProvider securityServiceProvider, BackupInfoFactory backupInfoFactory,
                                  ConnectionTimeoutSetting connectionTimeoutSetting, StringResource strRes,
                                  FileService fileService, EmailReportMessengerFactory emailReports) {
        this.taskRegistry = taskRegistry;
        this.taskBuilderFactory = taskBuilderFactory;
        this.logConfigurationFactory = logConfigurationFactory;
        this.accountSettingsManager = accountSettingsManager;
        this.locations = locations;
        this.listBackupsService = listBackupsService;
        this.localCopyFeatureService = localCopyFeatureService;
        this.localCopyListBackupService = localCopyListBackupService;
        this.localCopyCleanupService = localCopyCleanupService;
        this.backupMetadataService = backupMetadataService;
        this.securityServiceProvider = securityServiceProvider;
        this.connectionTimeoutSetting = connectionTimeoutSetting;
        this.strRes = strRes;
        this.fileService = fileService;
        this.emailReports = emailReports;
        // BackupFinder and the open-backup factory are built here, so layoutService and
        // backupInfoFactory serve only these two and are not kept as fields.
        this.backupFinder = new BackupFinder(strRes, securityServiceProvider, layoutService, backupInfoFactory);
        this.openBackupFactory = new LocalCopyOpenBackupFactoryService(backupMetadataService, fileService, layoutService,
                strRes);
    }

    /**
     * The backup's tasklets, each followed by the rollup check when local copies are on: a backup
     * that wrote a local copy queues the rollup when there is something to roll up. A failed check
     * leaves the backup's result as it is.
     */
    public Tasklet.Factory followedByRollup(Tasklet.Factory backup) {
        return new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return backup.getTaskName();
            }

            @Override
            public Tasklet create(Instant taskTime) {
                Tasklet tasklet = backup.create(taskTime);
                return new Tasklet() {
                    @Override
                    public Result execute() throws Exception {
                        // The backup runs first and its result is returned as it is. The local
                        // copy model is read only after the backup ends.
                        Result result = tasklet.execute();
                        if (localCopyFeatureService.getModel().isEnabled()) {
                            try {
                                queueIfRequired();
                            } catch (Exception e) {
                                LOGGER.warn("The local copy rollup check failed", e);
                            }
                        }
                        return result;
                    }

                    @Override
                    public TaskStatusValue getStatus() {
                        // Status comes from the backup alone; the rollup check adds nothing to it.
                        return tasklet.getStatus();
                    }
                };
            }
        };
    }

    /**
     * @return the rollup task's id, when the check found copies to roll up or remove
     */
    public Optional<String> queueIfRequired() throws IOException {
        // Each check lists the backups afresh. The listing is not passed to the task, which lists
        // again when it runs.
        RollupCheckResult check = check(new Listing());
        LOGGER.info("Local copy rollup check: {}", check.getState());
        // SNAPSHOT_PENDING, MINIMUM_NUMBER_OF_BACKUPS_NOT_MET and ROLLUP_NOT_REQUIRED queue
        // nothing. BASE_COPY_FULL still queues the task, because its clean-up can remove the older
        // copies even when nothing needs rolling up.
        if (check.getState() != RollupCheckResult.State.ROLLUP_REQUIRED
                && check.getState() != RollupCheckResult.State.BASE_COPY_FULL) {
            return Optional.empty();
        }
        // One token goes to both the builder and the tasklet, so cancelling the queued task
        // reaches the rollup it runs.
        CancellationToken cancellationToken = new CancellationToken();
        SimpleTaskBuilderFactory.Builder builder = taskBuilderFactory.builder(factory(cancellationToken))
                .withCancellationToken(cancellationToken)
                .withTaskLogConfiguration(logConfigurationFactory.create(LogType.ROLLUP));
        // The messenger needs the builder's issue collector, so it can only be set once the
        // builder exists.
        builder.withMessengerFactory(emailReports.create(NotificationType.ROLLUP, LogType.ROLLUP, builder.getIssueCollector()));
        return Optional.of(taskRegistry.queue(TASK_NAME, builder));
    }

    /**
     * The backups as the clean-up lists them: online (finalise-pending included) and the local
     * copies; a listing the platform refused cannot tell which copies are kept.
     */
    private class Listing {
        /**
         * Credentials, settings and model are read once, when the listing is made, so check,
         * rollup and clean-up all see the same values.
         */
        final AccountCredentials credentials = accountSettingsManager.getCredentials();
        final SettingStore settingStore = accountSettingsManager.getSettingStore();
        final LocalCopyModel model = localCopyFeatureService.getModel();
        final List<BackupInfo> backups;

        Listing() throws IOException {
            // With local copies off, only online backups are listed.
            List<BackupLocationSource> sources = model.isEnabled()
                    ? List.of(BackupLocationSource.localCopies(Paths.get(model.getPath()), credentials.getAccountId()))
                    : List.of();
            BackupsInfoResult result = listBackupsService.getBackupsInfoResult(credentials,
                    new OnlineBackupLocationFactory(locations.getBackupHistoryLocation().resolvePath(settingStore)),
                    sources, settingStore, new StatusText(), true,
                    new TimeoutTimer(connectionTimeoutSetting.getValue(settingStore)), TelemetrySession.NO_OP);
            // An error fails the whole listing instead of letting the check work on partial data.
            // queueIfRequired then throws, and so does the task.
            if (result.getError().isPresent()) {
                throw new IOException("The backups could not be listed: " + result.getError().get());
            }
            backups = new ArrayList<>(result.getBackupInfoList());
        }

        List<BackupInfo> localCopies() {
            // Only LOCAL backups count as copies; online and IMPORT_PENDING backups are left out.
            return backups.stream().filter(backup -> backup.getType() == BackupType.LOCAL).toList();
        }
    }

    /**
     * The copy to roll up is the oldest one kept; it needs a rollup when it is incremental and
     * older copies exist.
     */
    private RollupCheckResult check(Listing listing) throws IOException {
        if (!listing.model.isEnabled()) {
            return RollupCheckResult.notReady(RollupCheckResult.State.ROLLUP_NOT_REQUIRED);
        }
        // While any backup is still pending import, neither a rollup nor a clean-up is decided.
        if (listing.backups.stream().anyMatch(backup -> backup.getType() == BackupType.IMPORT_PENDING)) {
            return RollupCheckResult.notReady(RollupCheckResult.State.SNAPSHOT_PENDING);
        }
        // With 5 copies kept, 5 local copies stop here with MINIMUM_NUMBER_OF_BACKUPS_NOT_MET,
        // while 6 go on to the retention check.
        if (listing.localCopies().size() <= listing.model.getCopiesToKeep()) {
            return RollupCheckResult.notReady(RollupCheckResult.State.MINIMUM_NUMBER_OF_BACKUPS_NOT_MET);
        }
        // The retention service chooses the copies kept, and the oldest of them by date becomes
        // the target. The service gets its own copy of the list.
        Optional<BackupInfo> oldestKept = localCopyListBackupService
                .listLocalBackupsInRetention(new ArrayList<>(listing.backups), false).stream()
                .min(Comparator.comparing(BackupInfo::getDate));
        // When no local copy is dated before the oldest kept one, there is nothing to roll up or
        // remove.
        if (oldestKept.isEmpty() || outsideRetention(listing, oldestKept.get()) == 0) {
            return RollupCheckResult.notReady(RollupCheckResult.State.ROLLUP_NOT_REQUIRED);
        }
        // A full oldest copy needs no rollup, but older copies may still go. That case is reported
        // as BASE_COPY_FULL, apart from ROLLUP_REQUIRED.
        if (backupMetadataService.getBackupMetadata(Paths.get(oldestKept.get().getPath())).isFull()) {
            return RollupCheckResult.notReady(RollupCheckResult.State.BASE_COPY_FULL);
        }
        // ready carries the oldest kept copy as the rollup target.
        return RollupCheckResult.ready(oldestKept.get());
    }

    private static int outsideRetention(Listing listing, BackupInfo oldestKept) {
        // Counts local copies strictly older than the given one. Copies from days 1, 2, 3 and 4,
        // with the oldest kept from day 3, give 2. A copy with the same date is not counted.
        return (int) listing.localCopies().stream().filter(copy -> copy.getDate().isBefore(oldestKept.getDate())).count();
    }

    private Tasklet.Factory factory(CancellationToken cancellationToken) {
        return new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return TASK_NAME;
            }

            @Override
            public Tasklet create(Instant taskTime) {
                // Each create makes a fresh tasklet with empty progress, and all of them share the
                // token from queueIfRequired.
                return new RollupTasklet(cancellationToken);
            }
        };
    }

    private class RollupTasklet implements Tasklet {
        private final CancellationToken cancellationToken;
        /**
         * The rollup callback adds each mount's progress here while getStatus may read it from
         * another thread, hence the copy-on-write list.
         */
        private final List<RollupMountProgress> mounts = new CopyOnWriteArrayList<>();
        /**
         * Stays 0 unless a target is found; it then holds the number of copies dated before the
         * target.
         */
        private volatile int outsideRetention;

        RollupTasklet(CancellationToken cancellationToken) {
            this.cancellationToken = cancellationToken;
        }

        @Override
        public Result execute() throws Exception {
            // Backups may have changed since the task was queued, so the task lists and checks
            // again, and the state may now differ.
            Listing listing = new Listing();
            RollupCheckResult check = check(listing);
            LOGGER.info("Local copy rollup check: {}", check.getState());
            if (check.getTargetBackup().isPresent()) {
                BackupInfo target = check.getTargetBackup().get();
                outsideRetention = outsideRetention(listing, target);
                rollup(listing, Paths.get(target.getPath()));
            }
            if (check.getState() == RollupCheckResult.State.ROLLUP_REQUIRED
                    || check.getState() == RollupCheckResult.State.BASE_COPY_FULL) {
                // Runs after the rollup: the target must be full before the older copies its chain
                // rested on are removed. The clean-up gets a copy of the listing.
                localCopyCleanupService.cleanup(listing.credentials, new ArrayList<>(listing.backups), listing.model);
            }
            RollupSuccess success = new RollupSuccess();
            // The count that the UI shows as the local backups outside retention.
            success.setInRetention(outsideRetention);
            for (RollupMountProgress mount : mounts) {
                RollupMountSuccess done = new RollupMountSuccess();
                done.setMountPoint(mount.getMountPoint());
                // Item count and total size come from each mount's execution as the rollup
                // reported it.
                done.setItemCount(mount.getExecution().getItemCount());
                done.setTotalSize(mount.getExecution().getTotalSize());
                success.getMounts().add(done);
            }
            // Failures do not appear in this result; any exception from the listing, the check,
            // the rollup or the clean-up ends execute instead.
            return new Result(false, false, success, Collections.emptyList());
        }

        /**
         * The incremental copies from the full copy up to the target are rolled up in turn, each
         * onto the one before it, which is full by then.
         */
        private void rollup(Listing listing, Path target) throws IOException {
            // Walks back from the target through each base until it reaches a full copy. For
            // target C, based on B, based on full A, the chain becomes [B, C] and base ends at A.
            LinkedList<Path> chain = new LinkedList<>();
            Path base = target;
            BackupMetadata metadata = backupMetadataService.getBackupMetadata(base);
            while (!metadata.isFull()) {
                chain.addFirst(base);
                // A base is the sibling folder named by its backup date. An incremental copy with
                // no base date stops the rollup with IllegalStateException.
                base = base.resolveSibling(metadata.getBaseBackupDate()
                        .orElseThrow(() -> new IllegalStateException("base backup required")));
                metadata = backupMetadataService.getBackupMetadata(base);
            }
            LocalCopyRollup rollup = new LocalCopyRollup(strRes, fileService, backupMetadataService, openBackupFactory,
                    securityServiceProvider, listing.credentials, listing.settingStore, cancellationToken, backupFinder);
            // The user's key from the credentials is needed to find each copy's mounts.
            SecureKey userKey = SecureKey.fromString(listing.credentials.getEncryptionKey());
            for (Path copy : chain) {
                // The folder name is the backup date, parsed by BackupDate.getDate.
                String date = copy.getFileName().toString();
                BackupDescriptor descriptor = new BackupDescriptor(StoragePlatformBackupType.LOCAL, copy.toString(),
                        BackupDate.getDate(date));
                com.jalvelio.backup.BackupInfo copyInfo = backupFinder.find(userKey, descriptor, listing.settingStore,
                        listing.credentials).orElseThrow(() -> new IllegalStateException("could not get backup info"));
                LOGGER.info("Rolling local copy {} up onto {}", date, base.getFileName());
                rollup.rollup(copy, base, copyInfo.getMounts(), mounts::add);
                // Each rolled copy is the base for the next: with chain [B, C], B goes onto A,
                // then C onto B.
                base = copy;
            }
        }

        @Override
        public RollupProgress getStatus() {
            RollupProgress progress = new RollupProgress();
            // Copies the mounts reported so far; the list may still grow while the UI reads this.
            progress.getMounts().addAll(mounts);
            progress.setInRetention(outsideRetention);
            return progress;
        }
    }
}
