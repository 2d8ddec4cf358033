/*
 * Each public method wraps one anonymous Tasklet in a factory. The tasklet's execute does the
 * work, and its getStatus reads the status object that execute fills while running. Listing asks
 * for the account's credentials, lists backups through ListBackupsService and turns any account
 * error into an exit code. Preparing either looks up a local or snapshot backup or downloads an
 * online one. Both public restore methods go through one private restore: it finds the backup,
 * gets a scan configuration factory from a Scenario callback, builds the restore context, runs the
 * restore calculator, gathers the restoring-stage results and then hands over to the restart
 * manager.
 */
package com.jalvelio.service.restore;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.dto.tasks.BackupType;
import com.jalvelio.dto.tasks.GetBackupDatesSuccess;
import com.jalvelio.dto.tasks.RestoreMountSuccess;
import com.jalvelio.dto.tasks.RestoreProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationSuccess;
import com.jalvelio.dto.tasks.RestoreSuccess;
import com.jalvelio.dto.tasks.TaskProgress;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusGenericProgress;
import com.jalvelio.restore.AlternateRestoreLocationPolicy;
import com.jalvelio.restore.FilesRestoreScanConfigurationScenarioFactory;
import com.jalvelio.restore.MinimalRestoreLocationPolicy;
import com.jalvelio.restore.OriginalRestoreLocationPolicy;
import com.jalvelio.restore.RestoreAtRebootItemTracker;
import com.jalvelio.restore.RestoreContext;
import com.jalvelio.restore.RestoreDate;
import com.jalvelio.restore.RestoreLocationPolicy;
import com.jalvelio.restore.RestoreResult;
import com.jalvelio.restore.RestoreScanConfiguration;
import com.jalvelio.restore.RestoreScanConfigurationFactory;
import com.jalvelio.restore.calculator.RestoreCalculatorFactory;
import com.jalvelio.restore.snapshot.SnapshotBackupMountPayloadInputProviderFactory;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.account.AccountRequiredException;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.backup.BackupDownloader;
import com.jalvelio.service.backup.BackupsInfoResult;
import com.jalvelio.service.backup.ListBackupsService;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.ProgressImpl;
import com.jalvelio.shared.restore.RestoreFoldersMode;
import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.jalvelio.stage.manager.factories.BooleanIndexEntryVisitorSupplierFactory;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The restore side's tasklets: listing the backups, preparing one for browsing (its layout and
 * indexes downloaded), and restoring a selection of files or of an application from it with the
 * restore engine.
 */
@Component
public class RestoreTaskService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestoreTaskService.class);
    /** Exit codes of a backup listing that the backup chooser reacts to. */
    private static final int ACCOUNT_NOT_SETUP = 22;
    private static final int ACCOUNT_ERROR = 23;
    private static final int ACCOUNT_DISABLED = 24;

    private final AccountSettingsManager accountSettingsManager;
    private final Locations locations;
    private final ListBackupsService listBackupsService;
    private final ConnectionTimeoutSetting connectionTimeoutSetting;
    private final ConnectionRetryCountSetting connectionRetryCountSetting;
    private final ConnectionRetryDelaySetting connectionRetryDelaySetting;
    private final BackupDownloader backupDownloader;
    private final RestoreSourceService restoreSourceService;
    private final RestoreContextService restoreContextService;
    private final SnapshotBackupMountPayloadInputProviderFactory snapshotProviderFactory;
    private final StorageSystemService storageSystemService;
    private final FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory;
    private final SecurityServiceProvider securityServiceProvider;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;
    private final StringResource strRes;
    private final VssRestoreScanConfigurationScenarioFactory vssRestoreScanConfigurationFactory;
    /**
     * The tracker makes a per-restore instance for each restore, and the token's restartRequired
     * is passed as the callback that instance uses to flag a restart; the restart service is asked
     * about a restart after the restore ends.
     */
    private final RestoreAtRebootItemTracker.PerApp restoreAtRebootItemTracker;
    private final RestoreRestartService.RestartRequiredToken restartRequiredToken;
    private final RestoreRestartService restoreRestartService;

    /**
     * Where and how a restore writes: the original locations, or an alternate folder with the
     * folders kept in full, from the point where the selection divides (minimal), or none.
     */
    public record RestoreOptions(Instant date, BackupType backupType, Optional<String> backupPath,
                                 Optional<String> alternateServer, boolean original, String restorePath,
                                 RestoreFoldersMode foldersMode, boolean overwrite, boolean restoreExtra,
                                 boolean restoreEmpty, boolean verify) {
    }

    /**
     * Spring injects every dependency through this constructor, and each is stored as given with
     * nothing computed here.
     */
    @Autowired
    public RestoreTaskService(AccountSettingsManager accountSettingsManager, Locations locations,
                              ListBackupsService listBackupsService,
                              ConnectionTimeoutSetting connectionTimeoutSetting,
                              ConnectionRetryCountSetting connectionRetryCountSetting,
                              ConnectionRetryDelaySetting connectionRetryDelaySetting,
                              BackupDownloader backupDownloader, RestoreSourceService restoreSourceService,
                              RestoreContextService restoreContextService,
                              SnapshotBackupMountPayloadInputProviderFactory snapshotProviderFactory,
                              StorageSystemService storageSystemService,
                              FilesRestoreScanConfigurationScenarioFactory filesRestoreScanConfigurationFactory,
                              SecurityServiceProvider securityServiceProvider,
                              CalculatorFunctionsFactory calculatorFunctionsFactory, StringResource strRes,
                              VssRestoreScanConfigurationScenarioFactory vssRestoreScanConfigurationFactory,
                              RestoreAtRebootItemTracker.PerApp restoreAtRebootItemTracker,
                              RestoreRestartService.RestartRequiredToken restartRequiredToken,
                              RestoreRestartService restoreRestartService) {
        this.accountSettingsManager = accountSettingsManager;
        this.locations = locations;
        this.listBackupsService = listBackupsService;
        this.connectionTimeoutSetting = connectionTimeoutSetting;
        this.connectionRetryCountSetting = connectionRetryCountSetting;
        this.connectionRetryDelaySetting = connectionRetryDelaySetting;
        this.backupDownloader = backupDownloader;
        this.restoreSourceService = restoreSourceService;
        this.restoreContextService = restoreContextService;
        this.snapshotProviderFactory = snapshotProviderFactory;
        this.storageSystemService = storageSystemService;
        this.filesRestoreScanConfigurationFactory = filesRestoreScanConfigurationFactory;
        this.securityServiceProvider = securityServiceProvider;
        this.calculatorFunctionsFactory = calculatorFunctionsFactory;
        this.strRes = strRes;
        this.vssRestoreScanConfigurationFactory = vssRestoreScanConfigurationFactory;
        this.restoreAtRebootItemTracker = restoreAtRebootItemTracker;
        this.restartRequiredToken = restartRequiredToken;
        this.restoreRestartService = restoreRestartService;
    }

    /**
     * create ignores taskTime and returns the tasklet built with the factory, so every call to
     * create hands out the same object with the same status fields; each run therefore needs a new
     * factory from the public methods.
     */
    private static Tasklet.Factory factory(String taskName, Tasklet tasklet) {
        return new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return taskName;
            }

            @Override
            public Tasklet create(Instant taskTime) {
                return tasklet;
            }
        };
    }

    /**
     * Online backups (with finalise-pending ones when asked), the local copies and the snapshot
     * imports; account failures end as an exit code with whatever backups were found locally.
     */
    public Tasklet.Factory listBackups(boolean finalizePending, Optional<String> alternateServer) {
        return factory("GetBackupDatesTask", new Tasklet() {
            // The listing service writes into this while execute runs, and getStatus reads its
            // current text on each poll.
            private final StatusText statusText = new StatusText();

            @Override
            public Result execute() throws Exception {
                GetBackupDatesSuccess success = new GetBackupDatesSuccess();
                AccountCredentials credentials;
                try {
                    // Credentials are fetched first because both the listing and the restore
                    // sources need them.
                    credentials = accountSettingsManager.getCredentials();
                } catch (AccountRequiredException e) {
                    // With no account set up, the task ends with exit code 22, an empty backup
                    // list and the second Result flag set, the errors flag in the same
                    // Result(warnings, errors, ...) order the restore tasklet uses.
                    success.setExitCode(ACCOUNT_NOT_SETUP);
                    return new Result(false, true, success, Collections.emptyList());
                }
                SettingStore settingStore = accountSettingsManager.getSettingStore();
                // The online location factory works on the backup history folder resolved for the
                // current settings. The restore sources add the local copies and snapshot imports,
                // the timeout comes from the connection timeout setting, and telemetry is switched
                // off.
                BackupsInfoResult result = listBackupsService.getBackupsInfoResult(credentials,
                        new OnlineBackupLocationFactory(locations.getBackupHistoryLocation().resolvePath(settingStore)),
                        restoreSourceService.getSources(credentials), settingStore, statusText, finalizePending,
                        new TimeoutTimer(connectionTimeoutSetting.getValue(settingStore)), TelemetrySession.NO_OP, alternateServer);
                // The backups found are kept even when an error is reported, so the chooser still
                // gets the local ones.
                success.getBackups().addAll(result.getBackupInfoList());
                // The switch covers the three listing errors: a disabled account gives 24, an
                // account not found gives 22 (the same code as no account set up), and any other
                // account error gives 23. No error gives 0.
                success.setExitCode(result.getError().map(error -> switch (error) {
                    case ERROR_LIST_BACKUPS_ACCOUNT_DISABLED -> ACCOUNT_DISABLED;
                    case ERROR_LIST_BACKUPS_ACCOUNT_NOT_FOUND -> ACCOUNT_NOT_SETUP;
                    case ERROR_LIST_BACKUPS_ACCOUNT_ERROR -> ACCOUNT_ERROR;
                }).orElse(0));
                // The errors flag is set exactly when the listing reported an error, so a
                // successful listing always ends with exit code 0 and no error.
                return new Result(false, result.getError().isPresent(), success, Collections.emptyList());
            }

            @Override
            public TaskStatusGenericProgress getStatus() {
                // Only the message is reported; a listing has no maximum or position to show.
                TaskProgress progress = new TaskProgress();
                progress.setMessage(statusText.get());
                return new TaskStatusGenericProgress(progress);
            }
        });
    }

    /**
     * An online backup's layout and indexes are downloaded into its local index folder (and its
     * META mount restored there); a local copy only has to be readable.
     */
    public Tasklet.Factory prepare(Instant date, BackupType backupType, String backupPath, Optional<String> alternateServer) {
        return factory("RestoreSourcePreparationTask", new Tasklet() {
            // The download reports into this, and getStatus copies its total, position and message
            // out on each poll.
            private final ProgressImpl progress = new ProgressImpl();

            @Override
            public Result execute() throws Exception {
                // LOCAL and SNAPSHOT backups are only looked up, and one that cannot be found
                // fails the task with IllegalStateException. Every other type is downloaded.
                if (backupType == BackupType.LOCAL || backupType == BackupType.SNAPSHOT) {
                    restoreSourceService.find(date, backupType, Optional.of(backupPath))
                            .orElseThrow(() -> new IllegalStateException("could not get backup info"));
                } else {
                    // Unlike the listing, getCredentials is not guarded here, so an account
                    // exception from it ends execute. The instant is turned into a BackupDate for
                    // the downloader.
                    backupDownloader.download(accountSettingsManager.getCredentials(), accountSettingsManager.getSettingStore(),
                            BackupDate.fromInstant(date), progress, alternateServer, TelemetrySession.NO_OP);
                }
                // The success object carries no data; only the result flags tell the caller that
                // preparation finished.
                return new Result(false, false, new RestoreSourcePreparationSuccess(), Collections.emptyList());
            }

            @Override
            public RestoreSourcePreparationProgress getStatus() {
                // A new snapshot is built on every poll, so the caller never holds the live
                // progress object.
                TaskProgress taskProgress = new TaskProgress();
                taskProgress.setMaximum(progress.getTotal());
                taskProgress.setPosition(progress.getPosition());
                taskProgress.setMessage(progress.getMessage());
                RestoreSourcePreparationProgress status = new RestoreSourcePreparationProgress();
                status.setProgress(taskProgress);
                return status;
            }
        });
    }

    /**
     * Builds a restore's scan configuration factory for the backup found, on the storage system it
     * restores to, for the restore date that its context gets too.
     */
    private interface Scenario {
        /**
         * Called once per restore, after the backup is found and before the restore context is
         * built; an IOException thrown here ends the task.
         */
        RestoreScanConfigurationFactory create(BackupInfo backupInfo, StorageSystem storageSystem, long restoreDate) throws IOException;
    }

    /**
     * Restores the selection of files from a prepared backup through the restore engine.
     */
    public Tasklet.Factory restore(RestoreOptions options, SelectionModel selection, CancellationToken cancellationToken,
                                   IssueHandler issueHandler) {
        // File restores always pass false for restart to the restart manager.
        return restore(options, false, cancellationToken, issueHandler, (backupInfo, storageSystem, restoreDate) -> {
            // The selection is loaded against the found backup into an editor; the same editor
            // also feeds the MINIMAL location policy below.
            BasicLayeredSelectionModelEditor editor = restoreSourceService.loadSelection(backupInfo, selection);
            return filesRestoreScanConfigurationFactory.createConfigurationFactory(storageSystem.getTreePathFactory(), editor,
                    backupInfo, locationPolicy(options, storageSystem, backupInfo, editor));
        });
    }

    /**
     * Restores the selected parts of an application (its VSS writer's components) to their own
     * places through the application's restore service; restart lets the machine restart at the
     * end when the restore needs it.
     */
    public <T> Tasklet.Factory restoreApplication(VssRestoreService<T> restoreService, RestoreOptions options, boolean restart,
                                                  SelectionModel selection, CancellationToken cancellationToken,
                                                  IssueHandler issueHandler) {
        // The restart flag from the caller goes on to the restart manager after the restore.
        return restore(options, restart, cancellationToken, issueHandler, (backupInfo, storageSystem, restoreDate) -> {
            // A backup without this application's data fails the task, with the service's name in
            // the message.
            T transferModel = restoreService.findTransferModel(backupInfo)
                    .orElseThrow(() -> new IllegalStateException("the backup holds no " + restoreService.getName()));
            // The application's restore configuration is built from the transfer model and the
            // selection. The account id from the current credentials and the restore date are
            // passed to the VSS factory.
            return vssRestoreScanConfigurationFactory.createConfigurationFactory(storageSystem.getTreePathFactory(), backupInfo,
                    issueHandler, restoreService.createRestoreConfiguration(transferModel, selection, backupInfo, issueHandler),
                    storageSystem, accountSettingsManager.getCredentials().getAccountId(), new RestoreDate(restoreDate));
        });
    }

    private Tasklet.Factory restore(RestoreOptions options, boolean restart, CancellationToken cancellationToken,
                                    IssueHandler issueHandler, Scenario scenario) {
        return factory("RestoreTask", new Tasklet() {
            private final StatusText statusText = new StatusText();

            @Override
            public Result execute() throws Exception {
                // The backup is looked up again from the options, so preparation must already have
                // made it available; if it is missing, the task fails.
                BackupInfo backupInfo = restoreSourceService.find(options.date(), options.backupType(), options.backupPath())
                        .orElseThrow(() -> new IllegalStateException("could not get backup info"));
                SettingStore settingStore = accountSettingsManager.getSettingStore();
                StorageSystem storageSystem = storageSystemService.getStorageSystem(settingStore);
                // Whole seconds since the epoch, with the milliseconds dropped: for example,
                // 12,345 ms gives 12. The same value goes to the scenario and to the restore
                // context, so both see one restore date.
                long restoreDate = System.currentTimeMillis() / 1000L;
                // The scenario runs before the context is built, so a bad selection or a missing
                // application ends the task before any connection is set up.
                RestoreScanConfigurationFactory configurationFactory = scenario.create(backupInfo, storageSystem, restoreDate);

                // The retry count and delay are read from the settings on each run, and each run
                // gets a fresh RetryStatus.
                RestoreContext restoreContext = restoreContextService.createFactory(
                        connectionRetryCountSetting.getValue(settingStore), connectionRetryDelaySetting.getValue(settingStore),
                        cancellationToken, new RetryStatus(), snapshotProviderFactory, TelemetrySession.NO_OP)
                        .getContext(accountSettingsManager.getCredentials(), backupInfo, restoreDate, options.alternateServer());
                // The stage timing is in milliseconds, unlike the restore date in seconds.
                TaskProgressStageInfo taskDetails = TaskProgressStageInfo.create(0);
                taskDetails.setStartedTime(System.currentTimeMillis());
                RestoreSuccess success = new RestoreSuccess();
                // These flags collect warnings and errors over all mounts and become the Result's
                // first two flags.
                boolean warnings = false;
                boolean errors = false;
                // Items that can only be put in place when the machine starts again are queued by
                // the platform's tracker, which flags the restart.
                try (BackupMountPayloadInputProvider provider = restoreContext.getProvider();
                     RestoreAtRebootItemTracker.PerRestore atReboot = restoreAtRebootItemTracker.create(issueHandler, restartRequiredToken::restartRequired)) {
                    // The configuration gets the per-restore tracker so it can queue items for the
                    // next start.
                    RestoreScanConfiguration configuration = configurationFactory.create(atReboot);
                    // The restore options are passed straight through to the calculator. The
                    // post-restore hook shares this tasklet's status text and the same tracker.
                    // calculate returns the results grouped by progress stage.
                    var results = new RestoreCalculatorFactory().create(securityServiceProvider, backupInfo, issueHandler,
                            storageSystem, configuration, (e) -> votes -> Collections.emptyList(), false,
                            options.overwrite(), options.restoreExtra(), options.restoreEmpty(), options.verify(), provider,
                            cancellationToken, strRes, new ScanExecutorServiceFactory(1), new ScanCompletionServiceFactory<>(),
                            taskDetails, statusText, new BooleanIndexEntryVisitorSupplierFactory(),
                            configuration.getPostRestoreHookFactory().create(statusText, atReboot), calculatorFunctionsFactory).calculate();
                    // The restoring stage's results; the estimation before it only counts.
                    for (RestoreResult result : results.getOrDefault(TaskProgressStage.RESTORING, List.of())) {
                        // Each restoring-stage result becomes one mount entry. The flags are ORed,
                        // so mounts with 0 and 3 warnings still give warnings true.
                        success.getMounts().add(toMountSuccess(result));
                        warnings |= result.getWarningCount() > 0;
                        errors |= result.getErrorCount() > 0;
                    }
                }
                // This runs after the try block has closed the provider and the per-restore
                // tracker, so the restart decision comes only once both are closed.
                RestoreRestartService.RestartManager restartManager = restoreRestartService.createManager(restart);
                restartManager.restartIfRequired();
                // The reboot flags are copied from the manager so the caller can tell a required
                // reboot from one that was started.
                success.setRebootRequired(restartManager.isRebootRequired());
                success.setRebootInitiated(restartManager.isRebootInitiated());
                LOGGER.info("Restore finished: {} mounts", success.getMounts().size());
                // Warnings or errors in any mount mark the whole task, while the per-mount counts
                // stay in the success object.
                return new Result(warnings, errors, success, Collections.emptyList());
            }

            @Override
            public RestoreProgress getStatus() {
                return new RestoreProgress();
            }
        });
    }

    /**
     * The alternate folder is named in the backup's path case sensitivity, as the backup's paths
     * are put below it.
     */
    private static RestoreLocationPolicy locationPolicy(RestoreOptions options, StorageSystem storageSystem, BackupInfo backupInfo,
                                                        BasicLayeredSelectionModelEditor editor) {
        // For original locations, restorePath and foldersMode are not used.
        if (options.original()) {
            return new OriginalRestoreLocationPolicy(storageSystem);
        }
        // The typed path is parsed with the target storage system's rules and then rebuilt with
        // the backup layout's case sensitivity.
        var restorePath = new TreePathFactory(backupInfo.getLayout().isCaseSensitive())
                .create(storageSystem.getTreePathFactory().parse(options.restorePath()).toStringArray());
        // NONE and FULL share the alternate policy and differ only in its last flag (true for
        // NONE). MINIMAL needs the built selection to find where the selection divides.
        return switch (options.foldersMode()) {
            case MINIMAL -> new MinimalRestoreLocationPolicy(storageSystem, restorePath, editor.build());
            case NONE -> new AlternateRestoreLocationPolicy(storageSystem, restorePath, true);
            case FULL -> new AlternateRestoreLocationPolicy(storageSystem, restorePath, false);
        };
    }

    private static RestoreMountSuccess toMountSuccess(RestoreResult result) {
        RestoreMountSuccess mount = new RestoreMountSuccess();
        // A result without a mount point is shown with an empty name; otherwise the mount point's
        // display path uses "/" as separator.
        mount.setMountPoint(result.getMountPoint() == null ? "" : result.getMountPoint().getDisplayPath("/"));
        mount.setItemCount(result.getItemCount());
        mount.setLinkCount(result.getLinkCount());
        mount.setNodeCount(result.getNodeCount());
        mount.setSize(result.getSize());
        mount.setTotalSize(result.getTotalSize());
        mount.setSkippedItemCount(result.getSkippedItemCount());
        mount.setSkippedLinkCount(result.getSkippedLinkCount());
        mount.setSkippedNodeCount(result.getSkippedNodeCount());
        mount.setSkippedTotalSize(result.getSkippedTotalSize());
        mount.setWarningCount(result.getWarningCount());
        mount.setErrorCount(result.getErrorCount());
        mount.setTotalCount(result.getTotalCount());
        return mount;
    }
}
