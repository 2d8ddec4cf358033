/*
 * Assembles the objects that one archiving run needs and shares them between the runner and the
 * tasklet it builds. `create` makes a new progress tracker, cancellation token, logger and
 * telemetry session for the run. It hands the same instances to a `Context`, which the caller
 * reads, and to a `Factory`, whose `create(startTime)` builds every planner, input, output and
 * calculation factory. Those factories are then passed to a new `ArchivingTasklet`. Because every
 * factory receives the same tracker and token, progress and cancellation for one run flow through
 * one object each. The account resolver handed to the tasklet also fills the caller's analysis
 * messenger holder once an account resolves.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.IssueTracker;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.retries.RetryManagerFactory;
import com.jalvelio.retries.RetryManagerService;
import com.jalvelio.scan.ScanErrorFormatter;
import com.jalvelio.service.account.BackupAccountEnabledCheck;
import com.jalvelio.service.account.BackupAccountRequiredCheck;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.tasks.SimpleTask;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ArchivingOpenFilesModeSetting;
import com.jalvelio.shared.settings.ArchivingRehydrationFreeSpaceThreshold;
import com.jalvelio.shared.settings.MaximumConcurrentDevicesSetting;
import com.talrotro.archiving.ArchivingFeature;
import com.talrotro.archiving.ArchivingFeatureModel;
import com.talrotro.archiving.RehydrationServiceFactory;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ArchivingTaskletContextFactory {
    /**
     * Injected collaborators are shared by every run this component creates; anything that belongs
     * to a single run is created in `create` and held by `Factory` and `Context` instead.
     */
    private final StringResource strRes;
    private final ArchivingPreflightChecks preflightChecks;
    private final ArchivingFeature archivingFeature;
    private final MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting;
    private final ArchivePlannerService archivePlannerService;
    private final ArchivingOpenFilesModeSetting archivingOpenFilesModeSetting;
    private final StorageInputService storageInputService;
    private final MostRecentBackupService mostRecentBackupService;
    private final MostRecentArchiveService mostRecentArchiveService;
    private final ArchiveOutputService archiveOutputService;
    private final StubArchiveService stubArchiveService;
    private final RehydrateArchiveService rehydrateArchiveService;
    private final RetryManagerService retryManagerService;
    private final MostRecentBackupServerResolver mostRecentBackupServerResolver;
    private final MostRecentArchiveServerResolver mostRecentArchiveServerResolver;
    private final FeatureLicenceCheck featureLicenceCheck;
    private final MergeCalculationService mergeCalculationService;
    private final StubCalculationService stubCalculationService;
    private final RehydrateCalculationService rehydrateCalculationService;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final ArchiveScanExclusionFilterService archiveScanExclusionFilterService;
    private final TelemetrySessionProvider telemetrySessionProvider;
    private final ArchivingRehydrationFreeSpaceThreshold rehydrationFreeSpaceThreshold;
    private final FileService fileService;

    @Autowired
    public ArchivingTaskletContextFactory(StringResource strRes,
                                          ArchivingPreflightChecks preflightChecks,
                                          ArchivingFeature archivingFeature,
                                          MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting,
                                          ArchivePlannerService archivePlannerService,
                                          ArchivingOpenFilesModeSetting stubOpenFilesSetting,
                                          StorageInputService storageInputService,
                                          MostRecentBackupService mostRecentBackupService,
                                          MostRecentArchiveService mostRecentArchiveService,
                                          ArchiveOutputService archiveOutputService,
                                          StubArchiveService stubArchiveService,
                                          RehydrateArchiveService rehydrateArchiveService,
                                          RetryManagerService retryManagerService,
                                          MostRecentBackupServerResolver mostRecentBackupServerResolver,
                                          MostRecentArchiveServerResolver mostRecentArchiveServerResolver,
                                          FeatureLicenceCheck featureLicenceCheck,
                                          MergeCalculationService mergeCalculationService,
                                          StubCalculationService stubCalculationService,
                                          RehydrateCalculationService rehydrateCalculationService,
                                          BackupAccountResolverFactory backupAccountResolverFactory,
                                          ArchiveScanExclusionFilterService archiveScanExclusionFilterService,
                                          TelemetrySessionProvider telemetrySessionProvider,
                                          ArchivingRehydrationFreeSpaceThreshold rehydrationFreeSpaceThreshold,
                                          FileService fileService) {
        this.strRes = strRes;
        this.preflightChecks = preflightChecks;
        this.archivingFeature = archivingFeature;
        this.maximumConcurrentDevicesSetting = maximumConcurrentDevicesSetting;
        this.archivePlannerService = archivePlannerService;
        // The constructor parameter `stubOpenFilesSetting` is stored under this field name; its
        // value is read from each run's own setting store in `Factory.create`, not here.
        this.archivingOpenFilesModeSetting = stubOpenFilesSetting;
        this.storageInputService = storageInputService;
        this.mostRecentBackupService = mostRecentBackupService;
        this.mostRecentArchiveService = mostRecentArchiveService;
        this.archiveOutputService = archiveOutputService;
        this.stubArchiveService = stubArchiveService;
        this.rehydrateArchiveService = rehydrateArchiveService;
        this.retryManagerService = retryManagerService;
        this.mostRecentBackupServerResolver = mostRecentBackupServerResolver;
        this.mostRecentArchiveServerResolver = mostRecentArchiveServerResolver;
        this.featureLicenceCheck = featureLicenceCheck;
        this.mergeCalculationService = mergeCalculationService;
        this.stubCalculationService = stubCalculationService;
        this.rehydrateCalculationService = rehydrateCalculationService;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.archiveScanExclusionFilterService = archiveScanExclusionFilterService;
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.rehydrationFreeSpaceThreshold = rehydrationFreeSpaceThreshold;
        this.fileService = fileService;
    }

    /**
     * Each call makes new run state, so two runs never share a tracker, token or logger; the
     * returned `Context` and the `Factory` inside it hold the very same instances.
     */
    public Context create(ArchivingTaskInput taskInput,
                          ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder) {
        ProgressTracker progressTracker = new ProgressTracker(strRes, taskInput.getOptions());
        CancellationToken cancellationToken = new CancellationToken();
        // The dry-run flag from the task options is fixed into the logger here, so one logger
        // cannot switch between dry and real runs.
        ArchivingTaskLogger taskLogger = new ArchivingTaskLogger(strRes, new ScanErrorFormatter(strRes), taskInput.getOptions().isDryRun());
        // One telemetry session per run, reused by every backup and archive input factory that
        // `Factory.create` builds.
        TelemetrySession telemetrySession = telemetrySessionProvider.get();
        Factory taskletFactory = new Factory(
                progressTracker, cancellationToken, taskInput, analysisMessengerHolder,
                taskLogger, telemetrySession);
        return new Context(cancellationToken, progressTracker, taskletFactory, taskLogger);
    }

    /**
     * Gives the code that drives the run access to the run's shared objects; the progress tracker
     * is exposed through several interfaces rather than directly.
     */
    public static class Context {
        private final CancellationToken cancellationToken;
        private final ProgressTracker progressTracker;
        private final Tasklet.Factory taskletFactory;
        private final ArchivingTaskLogger taskLogger;

        Context(CancellationToken cancellationToken, ProgressTracker progressTracker, Tasklet.Factory taskletFactory, ArchivingTaskLogger taskLogger) {
            this.cancellationToken = cancellationToken;
            this.progressTracker = progressTracker;
            this.taskletFactory = taskletFactory;
            this.taskLogger = taskLogger;
        }

        public CancellationToken getCancellationToken() {
            return cancellationToken;
        }

        public IssueTracker getIssueTracker() {
            // The progress tracker doubles as the issue tracker, so issues recorded through this
            // return land in the same object that tracks stages and status.
            return progressTracker;
        }

        public SimpleTask.StatusText getSimpleTaskStatusText() {
            // The lambda reads the stage status each time it is called, so it always reports the
            // current stage rather than the stage at the time of this call.
            return () -> progressTracker.getStageInfo().getStatus();
        }

        public TaskMessengerFactory.StatusText getTaskMessengerStatusText() {
            // Unlike the simple status text, the status is captured now: if the stage changes
            // later, a call with null text still finalises with this earlier status, while a
            // non-null text is used as given and the level is ignored.
            String status = progressTracker.getStageInfo().getStatus();
            return (level, text) -> progressTracker.finalising(text == null ? status : text);
        }

        public Tasklet.Factory getTaskletFactory() {
            return taskletFactory;
        }

        public ArchivingTaskLogger getTaskLogger() {
            return taskLogger;
        }
    }

    /**
     * An inner (non-static) class so it can reach the outer component's injected services while
     * holding the state of a single run.
     */
    private class Factory implements Tasklet.Factory {
        private final ProgressTracker progressTracker;
        private final CancellationToken cancellationToken;
        private final ArchivingTaskInput taskInput;
        private final ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder;
        private final ArchivingTaskLogger taskLogger;
        private final TelemetrySession telemetrySession;

        Factory(ProgressTracker progressTracker,
                CancellationToken cancellationToken,
                ArchivingTaskInput taskInput,
                ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder,
                ArchivingTaskLogger taskLogger,
                TelemetrySession telemetrySession) {
            this.progressTracker = progressTracker;
            this.cancellationToken = cancellationToken;
            this.taskInput = taskInput;
            this.analysisMessengerHolder = analysisMessengerHolder;
            this.taskLogger = taskLogger;
            this.telemetrySession = telemetrySession;
        }

        @Override
        public String getTaskName() {
            return strRes.getString("archiving.task.name");
        }

        @Override
        public ArchivingTasklet create(Instant startTime) {
            SettingStore settingStore = taskInput.getSettingStore();
            ArchivingTaskOptionsModel options = taskInput.getOptions();
            // This retry status is given only to the retry manager factory, so every retry manager
            // made from that factory reports into it.
            RetryStatus retryStatus = new RetryStatus();
            RetryManagerFactory retryManagerFactory = retryManagerService.create(settingStore, cancellationToken, retryStatus);
            // The initial retry manager is used only for account resolution; the archive output
            // factory receives the retry manager factory itself so it can make its own.
            RetryManager initialRetryManager = retryManagerFactory.create();
            BackupAccountRequiredCheck accountRequiredCheck = new BackupAccountRequiredCheck(strRes, taskInput.getAccountInfo());
            BackupAccountResolver backupAccountResolver = createBackupAccountResolver(startTime, initialRetryManager, accountRequiredCheck);
            RehydrationServiceFactory rehydrationServiceFactory = archivingFeature.getRehydrationServiceFactory(startTime, settingStore, cancellationToken);
            ArchivingFeatureModel model = archivingFeature.getModel();
            // Both cutoffs are counted back from the start time: with a lag duration of 30 days
            // and a start at time T, the planner receives T minus 30 days, and the last-access
            // cutoff is formed the same way from its own duration.
            ArchivePlanner.Factory archivePlannerFactory = archivePlannerService.createFactory(startTime.minus(model.getLagDuration()), model.isLastAccessUpdateRequired(), startTime.minus(model.getLastAccessUpdateDuration()), model.getCopyOfSelectionModelEditor(), cancellationToken, options.isIdentifyNewStubs());
            StorageInput.Factory storageInputFactory = storageInputService.createFactory(settingStore, progressTracker, cancellationToken, archivingOpenFilesModeSetting.getValue(settingStore));
            // With the rehydrate-all option set, both backup input factories are EMPTY and no
            // backup server is resolved; otherwise stubbing and rehydration each resolve their own
            // server from the feature model.
            BackupInput.Factory mostRecentBackupFactoryForStubbing = taskInput.getOptions().isRehydrateAll()? BackupInput.Factory.EMPTY: mostRecentBackupService.createFactory(cancellationToken, settingStore, mostRecentBackupServerResolver.resolve(model.getMostRecentBackupServerForStubbing()), telemetrySession);
            BackupInput.Factory mostRecentBackupFactoryForRehydration = taskInput.getOptions().isRehydrateAll()? BackupInput.Factory.EMPTY: mostRecentBackupService.createFactory(cancellationToken, settingStore, mostRecentBackupServerResolver.resolve(model.getMostRecentBackupServerForRehydration()), telemetrySession);
            // The archive input is built whatever the rehydrate-all option says.
            ArchiveInput.Factory mostRecentArchiveFactory = mostRecentArchiveService.createFactory(cancellationToken, settingStore, mostRecentArchiveServerResolver.resolve(model.getMostRecentArchiveServer()), telemetrySession);
            // Output gets the dry-run flag and the tracker's uploading progress, so upload
            // progress is reported through the same tracker as the rest of the run.
            ArchiveOutput.Factory archiveOutputFactory = archiveOutputService.createFactory(options.isDryRun(), startTime, settingStore, cancellationToken, retryManagerFactory, progressTracker.getUploadingProgress(), model.isArchiveMissingCheckEnabled());
            StubInput.Factory stubInputFactory = stubArchiveService.create(options.isCreateNewStubs());
            // The free-space threshold is read from the setting store once, when the tasklet is
            // created, not while it runs.
            RehydrateInput.Factory rehydrateInputFactory = rehydrateArchiveService.create(
                    options.isRehydrateMismatchStubs(),
                    options.isRehydrationConfirmationEnabled(),
                    rehydrationFreeSpaceThreshold.getValue(settingStore),
                    fileService);


            // Only the merge builder factory receives the task options; the stub and rehydrate
            // builder factories are created without them.
            return new ArchivingTasklet(strRes, taskLogger, progressTracker, preflightChecks,
                    backupAccountResolver, rehydrationServiceFactory,
                    settingStore, cancellationToken, maximumConcurrentDevicesSetting,
                    archivePlannerFactory, storageInputFactory, mostRecentArchiveFactory,
                    mostRecentBackupFactoryForStubbing, mostRecentBackupFactoryForRehydration,
                    mergeCalculationService.createBuilderFactory(strRes, options),
                    stubCalculationService.createBuilderFactory(),
                    rehydrateCalculationService.createBuilderFactory(),
                    archiveOutputFactory, stubInputFactory, rehydrateInputFactory,
                    featureLicenceCheck,
                    archiveScanExclusionFilterService.createScanFilter());
        }

        /**
         * Wraps the built resolver in a lambda, so no account lookup happens until the tasklet
         * calls `resolve`, and each call resolves again.
         */
        private BackupAccountResolver createBackupAccountResolver(Instant startTime,
                                                                  RetryManager initialRetryManager,
                                                                  BackupAccountRequiredCheck accountRequiredCheck) {
            BackupAccountResolver resolver = backupAccountResolverFactory.builder()
                    .cancellationToken(cancellationToken)
                    .retryManager(initialRetryManager)
                    .accountRequiredCheck(accountRequiredCheck)
                    .accountEnabledCheck(BackupAccountEnabledCheck.enabled(strRes))
                    .build();
            return () -> {
                BackupAccountResolver.Result result = resolver.resolve();
                // An unregistered account fails here, before the holder is set, so a failed check
                // leaves the analysis messenger holder unchanged.
                if (!result.getAccount().isRegistered()) {
                    throw new BackupAccountTrialException(strRes);
                }
                // The messenger is set only after a registered account resolves; it gets the start
                // time in epoch milliseconds, the resolved credentials and the storage server's
                // analysis manager.
                analysisMessengerHolder.set(new ArchivingAnalysisMessenger(startTime.toEpochMilli(), result.getCredentials(), result.getStorageServer().getAnalysisManager()));
                return result;
            };
        }
    }

    /**
     * Subclasses `BackupAccountCheckException`, so any catch of that type also catches this
     * trial-account failure; the message comes from the string resource.
     */
    private static class BackupAccountTrialException extends BackupAccountCheckException {
        BackupAccountTrialException(StringResource strRes) {
            super(strRes.format("archiving.cannot.be.used.on.a.trial.backup.account"));
        }
    }
}
