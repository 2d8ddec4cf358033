/*
 * Builds the tasklets that run a backup and the objects each run uses. create gives a Context per
 * queued task, holding the cancellation token, the session reference, the stage info and the issue
 * collector. Each tasklet that Context makes gets a fresh Run over that shared state. Run supplies
 * the steps BackupTasklet calls in order: pre-flight checks, account, last backup, online context,
 * the Output with keys and mount outputs, and the Calculation with its dumps. Inside Run, Engine
 * gathers the parts both platforms' calculators need and builds the Windows or Unix scan for the
 * running platform. The static toDto methods turn engine progress and results into the task DTOs.
 */
package com.jalvelio.service.backup;

import com.jalvelio.ProgressTracker;
import com.jalvelio.ProgressWithStatus;
import com.jalvelio.backup.AbsentIndexCustomizer;
import com.jalvelio.backup.BackupAnalysisIssueConsolidator;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BackupSelectionProgress;
import com.jalvelio.backup.BackupSelectionSpecFactory;
import com.jalvelio.backup.BackupVssServiceConfigurator;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.CbtSupplierService;
import com.jalvelio.backup.CombinedIndexCustomizer;
import com.jalvelio.backup.GeneralBackupCalculatorScanConfiguration;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.UnixBackupScanConfiguration;
import com.jalvelio.backup.WindowsBackupScanConfiguration;
import com.jalvelio.backup.calculator.BackupCalculatorExecutor;
import com.jalvelio.backup.calculator.BackupCalculatorExecutorFactory;
import com.jalvelio.backup.calculator.BackupCalculatorFunctions;
import com.jalvelio.backup.calculator.BackupSetScriptDecorator;
import com.jalvelio.backup.calculator.UnixSnapshotBackupCalculator;
import com.jalvelio.backup.calculator.WindowsBackupCalculator;
import com.jalvelio.backup.check.SelectionModelCheckService;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactory;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactoryImpl;
import com.jalvelio.backup.online.NetworkUtilisationProvider;
import com.jalvelio.backup.online.OnlineBackupContext;
import com.jalvelio.backup.online.OnlineBackupContextFactory;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.backup.snapshot.GlobalContainerService;
import com.jalvelio.backup.snapshot.SnapshotBackupLocationFactory;
import com.jalvelio.backup.snapshot.SnapshotBackupOutputFactory;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupExecutionProgress;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.BackupSelectionResult;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.check.Check;
import com.jalvelio.check.CheckCyclicSelections;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.check.VolumeChecks;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.channel.Channel;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.file.FileSelectionService;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.common.vss.DefaultVssComponentIssueResolver;
import com.jalvelio.common.vss.DefaultVssComponentMessageResolver;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.disk.DiskBackupOutput;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.disk.cache.ScanEntryCacheFactory;
import com.jalvelio.disk.cache.ScanEntryCacheSettings;
import com.jalvelio.disk.cache.ScanEntryDiskCachePath;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.dto.snapshot.SnapshotExportTransferModel;
import com.jalvelio.dto.tasks.BackupMountProgress;
import com.jalvelio.dto.tasks.BackupMountSuccess;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dump.Dump;
import com.jalvelio.dump.DumpService;
import com.jalvelio.dump.DumpServiceRegistry;
import com.jalvelio.dump.NoImplDump;
import com.jalvelio.event.win32.WindowsEventLogCapture;
import com.jalvelio.event.win32.WindowsEventLogCaptureSupplier;
import com.jalvelio.index.ExtraDataKeyFilterService;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutDetail;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountTable;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.retries.RetryManagerFactory;
import com.jalvelio.retries.RetryManagerService;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.Calculator;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactoryImpl;
import com.jalvelio.scan.calculator.ScanCalculator;
import com.jalvelio.scan.calculator.ScanCalculatorImpl;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.service.account.BackupAccountEnabledCheck;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.backupset.LocalFilesSelection;
import com.jalvelio.service.cbtvss.VssCbtFeatureService;
import com.jalvelio.service.config.VssErrorCheckingService;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.BackupHistoryLocation;
import com.jalvelio.service.locations.LocalCopyLocation;
import com.jalvelio.service.locations.SnapshotLocationService;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.service.throttle.ThrottleScheduleService;
import com.jalvelio.service.vss.VssServiceRegistry;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.backup.PatchOpenFilesMode;
import com.jalvelio.shared.progress.ProgressImpl;
import com.jalvelio.shared.settings.BackupCacheRetrievalEnabledSetting;
import com.jalvelio.shared.settings.ConnectionPoolSizeSetting;
import com.jalvelio.shared.settings.ConnectionRetryCountSetting;
import com.jalvelio.shared.settings.ConnectionRetryDelaySetting;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.jalvelio.shared.settings.DeduplicateBackupSetting;
import com.jalvelio.shared.settings.MaximumConcurrentDevicesSetting;
import com.jalvelio.shared.settings.OioMaxFrameSizeSetting;
import com.jalvelio.shared.settings.OioPreferredFrameSizeSetting;
import com.jalvelio.shared.settings.OioSocketReadTimeoutSetting;
import com.jalvelio.shared.settings.ScanEntryCacheEnabledSetting;
import com.jalvelio.shared.settings.ScanEntryCacheRangeSizeSetting;
import com.jalvelio.shared.settings.ScanEntryCacheThresholdSetting;
import com.jalvelio.shared.settings.VssBackupTypeSetting;
import com.jalvelio.shared.settings.VssWriterOfflineSetting;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.stage.manager.factories.StagedBackupManagerServiceFactory;
import com.jalvelio.stage.manager.factories.StreamBackupManagerServiceFactory;
import com.jalvelio.volsnap.VolumeSnapshotDecoratorService;
import com.jalvelio.volsnap.VolumeSnapshotDecoratorServiceRegistry;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.model.VssPathResolverProvider;
import com.jalvelio.vss.scan.BackupScanConfigurationSupport;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.jalvelio.vss.selection.ComponentPathSupport;
import com.jalvelio.vss.selection.EnabledVssExplicitInclusionService;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vsstypes.VssBackupType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.primitives.Bytes;
import com.sun.jna.Platform;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.telemetry.TelemetrySessionProvider;
import com.talrotro.volsnap.SnapshotClient;
import com.talrotro.volsnap.SnapshotSet;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;
import com.talrotro.volsnap.snapshot.SnapshotSetFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds backup tasklets from the engine: each {@link #create} makes the per-run objects (its
 * cancellation token, stage info and the running session for the throttle route) and a factory
 * whose tasklets compose the account, the online context, the stage managers (staged when
 * de-duplication is set, else stream) and the calculator of this platform.
 */
@Component
public class BackupTaskletContextFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(BackupTaskletContextFactory.class);
    /**
     * One SecureRandom shared by all runs for generating new backup keys; SecureRandom may be used
     * from several threads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * One backup set with the all-zero id, which the layout carries as well.
     */
    private static final UUID DEFAULT_BACKUP_SET = new UUID(0, 0);

    private final StringResource strRes;
    private final BackupPreFlightChecks preFlightChecks;
    private final BackupAccountResolverFactory backupAccountResolverFactory;
    private final RetryManagerService retryManagerService;
    private final RemoteBackupLocatorService remoteBackupLocatorService;
    private final ObjectProvider<BackupDownloader> backupDownloader;
    private final StorageSystemService storageSystemService;
    private final BackupHistoryLocation backupHistoryLocation;
    private final SecurityServiceProvider securityServiceProvider;
    private final LayoutService layoutService;
    private final BackupAnalysisIssueConsolidator issueConsolidator;
    private final TelemetrySessionProvider telemetrySessionProvider;
    private final BackupCalculatorExecutorFactory calculatorExecutorFactory;
    private final CalculatorFunctionsFactory calculatorFunctionsFactory;
    private final ObjectProvider<SnapshotSetFactory> snapshotSetFactory;
    private final NetworkConnectionManagerFactoryProvider networkConnectionManagers;
    private final FileService fileService;
    private final ByteSizeFormatter byteSizeFormatter;
    private final ObjectMapper objectMapper;
    private final OsDetailSupplier osDetailSupplier;
    private final MaximumConcurrentDevicesSetting maximumConcurrentDevicesSetting;
    private final DeduplicateBackupSetting deduplicateBackupSetting;
    private final LocalCopyFeatureService localCopyFeatureService;
    private final LocalCopyLocation localCopyLocation;
    private final GlobalContainerService globalContainerService;
    private final BackupMetadataService backupMetadataService;
    private final LocalFilesSelection localFilesSelection;
    private final ThrottleScheduleService throttleScheduleService;
    private final SnapshotLocationService snapshotLocationService;
    private final EventBus eventBus;
    private final ScheduledExecutorService sessionUpdates;
    private final ObjectProvider<DumpService> dumpServices;
    private final ObjectProvider<VolumeSnapshotDecoratorService<BackupSnapshotSet>> snapshotDecorators;
    private final ObjectProvider<VolumeSnapshotDecoratorService<VssBackupSet>> vssSnapshotDecorators;
    private final ObjectProvider<FileSelectionService> fileSelectionServices;
    private final ObjectProvider<MetaDataService> metaDataServices;
    private final VssPathResolverProvider vssPathResolverProvider;
    private final VssServiceRegistry vssServiceRegistry;
    private final VolumeShadowCopyService volumeShadowCopyService;
    private final WindowsEventLogCaptureSupplier eventLogCaptureSupplier;
    private final VssErrorCheckingService vssErrorCheckingService;
    private final ObjectProvider<VssCbtFeatureService> vssCbtFeatureService;

    @Autowired
    public BackupTaskletContextFactory(StringResource strRes, BackupPreFlightChecks preFlightChecks,
            BackupAccountResolverFactory backupAccountResolverFactory, RetryManagerService retryManagerService,
            RemoteBackupLocatorService remoteBackupLocatorService, ObjectProvider<BackupDownloader> backupDownloader,
            StorageSystemService storageSystemService, BackupHistoryLocation backupHistoryLocation,
            SecurityServiceProvider securityServiceProvider, LayoutService layoutService,
            BackupAnalysisIssueConsolidator issueConsolidator, TelemetrySessionProvider telemetrySessionProvider,
            BackupCalculatorExecutorFactory calculatorExecutorFactory,
            ObjectProvider<SnapshotSetFactory> snapshotSetFactory,
            NetworkConnectionManagerFactoryProvider networkConnectionManagers,
            FileService fileService, ByteSizeFormatter byteSizeFormatter, ObjectMapper objectMapper,
            OsDetailSupplier osDetailSupplier, LocalCopyFeatureService localCopyFeatureService,
            LocalCopyLocation localCopyLocation, GlobalContainerService globalContainerService,
            BackupMetadataService backupMetadataService,
            LocalFilesSelection localFilesSelection, ThrottleScheduleService throttleScheduleService,
            SnapshotLocationService snapshotLocationService, EventBus eventBus, ScheduledExecutorService sessionUpdates,
            ObjectProvider<DumpService> dumpServices,
            ObjectProvider<VolumeSnapshotDecoratorService<BackupSnapshotSet>> snapshotDecorators,
            ObjectProvider<VolumeSnapshotDecoratorService<VssBackupSet>> vssSnapshotDecorators,
            ObjectProvider<FileSelectionService> fileSelectionServices, ObjectProvider<MetaDataService> metaDataServices,
            VssPathResolverProvider vssPathResolverProvider, VssServiceRegistry vssServiceRegistry,
            VolumeShadowCopyService volumeShadowCopyService, WindowsEventLogCaptureSupplier eventLogCaptureSupplier,
            VssErrorCheckingService vssErrorCheckingService, ObjectProvider<VssCbtFeatureService> vssCbtFeatureService) {
        this.throttleScheduleService = throttleScheduleService;
        this.snapshotLocationService = snapshotLocationService;
        this.eventBus = eventBus;
        this.sessionUpdates = sessionUpdates;
        this.dumpServices = dumpServices;
        this.snapshotDecorators = snapshotDecorators;
        this.vssSnapshotDecorators = vssSnapshotDecorators;
        this.fileSelectionServices = fileSelectionServices;
        this.metaDataServices = metaDataServices;
        this.vssPathResolverProvider = vssPathResolverProvider;
        this.vssServiceRegistry = vssServiceRegistry;
        this.volumeShadowCopyService = volumeShadowCopyService;
        this.eventLogCaptureSupplier = eventLogCaptureSupplier;
        this.vssErrorCheckingService = vssErrorCheckingService;
        this.vssCbtFeatureService = vssCbtFeatureService;
        this.localFilesSelection = localFilesSelection;
        this.osDetailSupplier = osDetailSupplier;
        this.localCopyFeatureService = localCopyFeatureService;
        this.localCopyLocation = localCopyLocation;
        this.globalContainerService = globalContainerService;
        this.backupMetadataService = backupMetadataService;
        this.strRes = strRes;
        this.preFlightChecks = preFlightChecks;
        this.backupAccountResolverFactory = backupAccountResolverFactory;
        this.retryManagerService = retryManagerService;
        this.remoteBackupLocatorService = remoteBackupLocatorService;
        this.backupDownloader = backupDownloader;
        this.storageSystemService = storageSystemService;
        this.backupHistoryLocation = backupHistoryLocation;
        this.securityServiceProvider = securityServiceProvider;
        this.layoutService = layoutService;
        this.issueConsolidator = issueConsolidator;
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.calculatorExecutorFactory = calculatorExecutorFactory;
        // Built here rather than injected; it needs only the string resource.
        this.calculatorFunctionsFactory = new CalculatorFunctionsFactoryImpl(strRes);
        this.snapshotSetFactory = snapshotSetFactory;
        this.networkConnectionManagers = networkConnectionManagers;
        this.fileService = fileService;
        this.byteSizeFormatter = byteSizeFormatter;
        this.objectMapper = objectMapper;
        // Setting objects read from each run's store on every use, so a changed setting applies to
        // the next read.
        this.maximumConcurrentDevicesSetting = new MaximumConcurrentDevicesSetting();
        this.deduplicateBackupSetting = new DeduplicateBackupSetting();
    }

    /**
     * The per-run objects; the same cancellation token goes to the task builder and the tasklets.
     */
    public Context create(BackupInvocationType invocationType, SettingStore settingStore) {
        // One Context per queue call; nothing in it is shared between tasks.
        return new Context(invocationType, settingStore);
    }

    public class Context implements Tasklet.Factory {
        private final BackupInvocationType invocationType;
        private final SettingStore settingStore;
        /**
         * One token per task: the task builder and every tasklet this Context creates see the same
         * cancellation.
         */
        private final CancellationToken cancellationToken = new CancellationToken();
        /**
         * Set and cleared by BackupTasklet around its session; read by getSession below and by the
         * tasklet's getStatus.
         */
        private final AtomicReference<BackupSession> session = new AtomicReference<>();
        /**
         * Shared with every tasklet of this Context and given to the scan calculator, which
         * reports its stages into it.
         */
        private final TaskProgressStageInfo stageInfo = TaskProgressStageInfo.create(0);
        /**
         * The issues of the run (scripts, dumps, selection, VSS, the session), which the task's
         * result and its e-mail report count; the scan's threads report them at the same time.
         */
        private final IssueCollector issueCollector = new IssueCollector();
        /**
         * Every use of the collector in this class locks its own monitor: this handler,
         * Run.getIssues and the VSS check on close, so a copy of the issues is never taken while a
         * scan thread is adding one.
         */
        private final IssueHandler issueHandler = issue -> {
            synchronized (issueCollector) {
                issueCollector.handle(issue);
            }
        };

        Context(BackupInvocationType invocationType, SettingStore settingStore) {
            this.invocationType = invocationType;
            this.settingStore = settingStore;
        }

        public CancellationToken getCancellationToken() {
            return cancellationToken;
        }

        public IssueCollector getIssueCollector() {
            return issueCollector;
        }

        /**
         * The session of the running backup, empty before it began and after it ended.
         */
        public Optional<BackupSession> getSession() {
            return Optional.ofNullable(session.get());
        }

        @Override
        public String getTaskName() {
            // The localized task name, looked up on each call.
            return strRes.getString("backup.task.name");
        }

        @Override
        public BackupTasklet create(Instant taskTime) {
            // Each call builds a new Run whose task time becomes the backup date; the token, stage
            // info and session stay those of this Context.
            return new BackupTasklet(new Run(this, taskTime), cancellationToken, stageInfo, session);
        }
    }

    /**
     * The account of one run and its retry manager.
     */
    static class Account {
        /**
         * result supplies the credentials, storage platform, storage server and account;
         * retryManagerFactory makes the separate retry managers the contexts need.
         */
        final BackupAccountResolver.Result result;
        final RetryManagerFactory retryManagerFactory;

        Account(BackupAccountResolver.Result result, RetryManagerFactory retryManagerFactory) {
            this.result = result;
            this.retryManagerFactory = retryManagerFactory;
        }
    }

    /**
     * The keys and mount outputs of one run and the layouts built from them.
     */
    class Output {
        final UUID accountId;
        /**
         * Backup date in seconds since the epoch, shared by the layout and every mount output.
         */
        final long backupDateInSeconds;
        final boolean caseSensitive;
        /**
         * Random for a first backup, otherwise the previous backup's key, as chosen in openOutput.
         */
        final SecureKey backupKey;
        final SecureKey userKey;
        final SecureKey transportKey;
        final MountPointBackupMountOutputControlFactory mountOutputs;
        /**
         * Base information of the local copy; taken even when no local copy is written and passed
         * to the calculator.
         */
        final BaseBackupInfo copyBaseInfo;
        /**
         * Present only when the local copy is enabled and has a folder.
         */
        final Optional<MountPointBackupOutputFactory> localCopy;
        /**
         * Present only when the snapshot export is enabled.
         */
        final Optional<BackupContext> snapshotExport;

        Output(UUID accountId, long backupDateInSeconds, boolean caseSensitive, SecureKey backupKey, SecureKey userKey,
               SecureKey transportKey, MountPointBackupMountOutputControlFactory mountOutputs,
               BaseBackupInfo copyBaseInfo, Optional<MountPointBackupOutputFactory> localCopy,
               Optional<BackupContext> snapshotExport) {
            this.copyBaseInfo = copyBaseInfo;
            this.localCopy = localCopy;
            this.snapshotExport = snapshotExport;
            this.accountId = accountId;
            this.backupDateInSeconds = backupDateInSeconds;
            this.caseSensitive = caseSensitive;
            this.backupKey = backupKey;
            this.userKey = userKey;
            this.transportKey = transportKey;
            this.mountOutputs = mountOutputs;
        }

        /**
         * Writes the final layout into the local copy and the snapshot export, where they are written.
         */
        void done(Layout layout) throws IOException, StoragePlatformException {
            // The local copy is finished first; if it throws, the export does not receive its
            // layout.
            if (localCopy.isPresent()) {
                localCopy.get().done(layout);
            }
            if (snapshotExport.isPresent()) {
                snapshotExport.get().done(layout);
            }
        }

        /**
         * Results flagged as removed and results without a mount type leave no entry; each metric
         * value becomes text in a sorted map, for example a metric of 42 becomes "42".
         */
        ImmutableList<MountEntry> mountEntries(List<BackupResult> results) {
            ImmutableList.Builder<MountEntry> entries = ImmutableList.builder();
            for (BackupResult result : results) {
                if (result.isMountRemoved() || result.getMountType().isEmpty()) {
                    continue;
                }
                Map<String, String> stats = new TreeMap<>();
                result.getMetrics().forEach((k, v) -> stats.put(k, String.valueOf(v)));
                // The trailing arguments are fixed for every entry.
                entries.add(new MountEntry(result.getMountType().get(), result.getMountPoint(), result.getMountId(),
                        stats, 0, List.of(), Map.of()));
            }
            return entries.build();
        }

        /**
         * The backup key is kept only in the key table, encrypted with the user key and the
         * transport key; the mount table is encrypted with the backup key (IV, tag, text).
         */
        Layout layout(ImmutableList<MountEntry> mounts) throws IOException {
            // The security service is closed after each layout; a run builds two, the empty one
            // when the output opens and the final one with its mounts.
            try (SecurityService security = securityServiceProvider.create()) {
                // The key table holds the backup key encrypted for each of the two keys listed, so
                // either of them can recover it.
                byte[] keyTable = security.encryptKeyTable(backupKey, ImmutableList.of(userKey, transportKey));
                // A new 12-byte IV is drawn for each layout; GCM must not reuse an IV under one
                // key, and one backup key encrypts both layouts of a run and those of incremental
                // runs built on it.
                byte[] iv = security.nextIvGCM(new byte[12]);
                // Buffer that encryptGCM fills with the 16-byte authentication tag.
                byte[] tag = new byte[16];
                byte[] mountTable = MountTable.toByteArray(mounts);
                // Encrypts in place: output goes back into mountTable from offset 0, and GCM
                // ciphertext has the plaintext's length, so the array holds the ciphertext
                // afterwards.
                security.encryptGCM(backupKey, iv, tag, mountTable, 0, mountTable.length, mountTable, 0);
                // The mount blob is IV, tag and ciphertext in that order; for example, a 100-byte
                // mount table gives 12 + 16 + 100 = 128 bytes.
                return new Layout(accountId, backupDateInSeconds, DEFAULT_BACKUP_SET, caseSensitive,
                        new LayoutDetail(Collections.singletonMap(FeatureType.LOCAL_FILES.getId(),
                                FeatureType.LOCAL_FILES.getName()), Collections.emptyMap(),
                                osDetailSupplier.get()),
                        keyTable, Bytes.concat(iv, tag, mountTable));
            } catch (IOException e) {
                // An IOException passes unchanged; any other failure, checked or runtime, is
                // wrapped, so callers handle one exception type.
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * The engine calculation of one run, the tracker that reports its mounts and the feature dumps
     * that are closed when the run ends.
     */
    class Calculation implements Closeable {
        private final BackupCalculatorExecutor executor;
        private final ProgressTracker<BackupProgress> tracker;
        private final List<Dump> dumps;

        /**
         * Also built with a null executor and tracker only so that close can shut down the dumps
         * after a failed start.
         */
        Calculation(BackupCalculatorExecutor executor, ProgressTracker<BackupProgress> tracker,
                    List<Dump> dumps) {
            this.executor = executor;
            this.tracker = tracker;
            this.dumps = dumps;
        }

        /**
         * Closes every dump (the post script runs here); one that fails to close is logged and does
         * not keep the others open.
         */
        @Override
        public void close() {
            for (Dump dump : dumps) {
                try {
                    // The close status is logged before close; a failure in either skips to the
                    // next dump.
                    dump.closeStatus(strRes).ifPresent(LOGGER::info);
                    dump.close();
                } catch (IOException | RuntimeException e) {
                    LOGGER.warn("Closing a feature dump failed", e);
                }
            }
        }

        BackupCalculatorExecutor getExecutor() {
            return executor;
        }

        ProgressTracker<BackupProgress> getTracker() {
            return tracker;
        }
    }

    /**
     * The steps of one run, in the order {@link BackupTasklet} calls them.
     */
    class Run {
        private final Context context;
        /**
         * The task time in whole seconds; it names the index directory and dates the backup in
         * every output and the layout.
         */
        private final BackupDate backupDate;
        /**
         * One telemetry session per run, passed to the account resolver, the download, both
         * contexts and the calculators.
         */
        private final TelemetrySession telemetrySession;
        private final StorageSystem storageSystem;
        private final SnapshotExportTransferModel snapshotExport;
        /**
         * Set by createContext and read by Engine.scan for the device count, so createContext must
         * run before createCalculation.
         */
        private BackupConnectionParameters connection;

        Run(Context context, Instant taskTime) {
            this.context = context;
            this.backupDate = new BackupDate(taskTime.getEpochSecond());
            this.telemetrySession = telemetrySessionProvider.get();
            // The storage system and the export model are read once per run, so a setting change
            // during the run does not switch them.
            this.storageSystem = storageSystemService.getStorageSystem(context.settingStore);
            this.snapshotExport = snapshotLocationService.getExportModel();
        }

        /**
         * The issues the run reported so far.
         */
        List<Issue> getIssues() {
            // A copy taken under the collector's lock, so the caller may iterate it while scan
            // threads keep reporting.
            synchronized (context.issueCollector) {
                return new ArrayList<>(context.issueCollector.getIssues());
            }
        }

        /**
         * A backup that passes its checks has started: the platform is told the next backup time.
         */
        void checkPreFlight() throws BackupPreFlightChecks.BackupLiftoffException {
            preFlightChecks.check(context.invocationType, context.settingStore);
            // The event is posted only after the checks pass; a failing check throws
            // BackupLiftoffException and posts nothing.
            eventBus.post(new PublishNextBackupTimeEvent());
        }

        Account resolveAccount() throws Exception {
            // One retry factory per run; its managers are given the run's cancellation token and a
            // new retry status.
            RetryManagerFactory retries = retryManagerService.create(context.settingStore, context.cancellationToken,
                    new RetryStatus());
            // Built per run with the run's token, a fresh retry manager and the telemetry session;
            // the result carries the credentials, platform and server every later step uses.
            BackupAccountResolver.Result result = backupAccountResolverFactory.builder()
                    .cancellationToken(context.cancellationToken)
                    .retryManager(retries.create())
                    .telemetrySession(telemetrySession)
                    .accountEnabledCheck(BackupAccountEnabledCheck.enabled(strRes))
                    .build()
                    .resolve();
            return new Account(result, retries);
        }

        /**
         * The newest finished backup on the storage platform, downloaded (layout and indexes) so
         * that this run is incremental; empty for the first backup.
         */
        Optional<BackupInfo> findLastBackup(Account account) throws Exception {
            // Only the first entry is used below, taken as the newest backup on the platform; an
            // empty list means this is the first backup.
            List<StoragePlatformBackupInfo> backups = remoteBackupLocatorService.getRemoteSortedBackups(
                    context.settingStore, account.result.getCredentials(), context.cancellationToken,
                    telemetrySession, false, false, Optional.empty());
            if (backups.isEmpty()) {
                return Optional.empty();
            }
            // With the export forcing full backups, an existing previous backup is ignored, so
            // openOutput creates a new random key and the calculator sees no base.
            if (snapshotExport.isEnabled() && snapshotExport.isForceFullEnabled()) {
                LOGGER.info("The snapshot export forces a full backup");
                return Optional.empty();
            }
            BackupDate last = BackupDate.fromInstant(backups.get(0).getBackupDate(strRes));
            // The downloader bean is fetched from the provider at the moment it is needed, only on
            // runs that have a previous backup to download.
            return Optional.of(backupDownloader.getObject().download(account.result.getCredentials(), context.settingStore, last,
                    new ProgressImpl(), Optional.empty(), telemetrySession));
        }

        BackupContext createContext(Account account) throws IOException {
            // Kept in the field for Engine.scan, which takes its device count from it.
            connection = connectionParameters();
            // isStaged and the run's issue handler tie the online context to the same
            // de-duplication choice and issue collector as the stage managers.
            OnlineBackupContextFactory factory = new OnlineBackupContextFactory(strRes,
                    storageSystem.getTreePathFactory(), securityServiceProvider, layoutService, issueConsolidator,
                    connection.getConnectionPoolSize(), connection.getOioConnectionParameters(),
                    connection.getHeartbeatTimeoutInMillis(), new AbortionToken(), connection.getNetworkUtilisationProvider(),
                    sessionUpdates, isStaged(), context.issueHandler, extraDataKeyFilter());
            // The index directory sits under the backup history location, per account and backup
            // date, and is created before the output uses it.
            Path indexDirectory = fileService.createDirectories(locationFactory().getIndexDirectoryPath(
                    account.result.getCredentials().getAccountId(), backupDate));
            DiskBackupOutput output = new DiskBackupOutput(indexDirectory, Optional.empty(),
                    backupDate.asString(), fileService, objectMapper, locationFactory().getFailureToken(),
                    storageSystem);
            // The meta mount is backed up from this folder even when no feature stores an item in it.
            fileService.createDirectories(output.getMetaPath());
            RetryManager retryManager = account.retryManagerFactory.create();
            // Two separately created retry managers from the run's factory are passed; the date in
            // seconds is the one the outputs and the layout use.
            return factory.createContext(account.result.getStoragePlatform(), account.result.getStorageServer(),
                    account.result.getCredentials(), backupDate.getDateInSeconds(), context.cancellationToken,
                    retryManager, account.retryManagerFactory.create(), output, new StatusText(),
                    telemetrySession);
        }

        /**
         * The connection settings of this run, made safe for the slowest speed of the saved
         * timetable, whose slot of the moment caps the upload (sent to the session as it changes).
         */
        private BackupConnectionParameters connectionParameters() {
            SettingStore settings = context.settingStore;
            // A stored timeout below ConnectionTimeoutSetting.MINIMUM is raised to that minimum,
            // then cast to int.
            int timeout = (int) Math.max(ConnectionTimeoutSetting.MINIMUM, new ConnectionTimeoutSetting().getValue(settings));
            // At least one device, so a stored 0 or negative value still lets the scan run.
            int devices = Math.max(1, maximumConcurrentDevicesSetting.getValue(settings));
            BackupConnectionParameters parameters = new BackupConnectionParameters(timeout, devices,
                    new ConnectionRetryDelaySetting().getValue(settings), new ConnectionRetryCountSetting().getValue(settings),
                    new ConnectionPoolSizeSetting().getValue(settings),
                    new OioConnectionParameters(new OioSocketReadTimeoutSetting().getValue(settings),
                            new OioPreferredFrameSizeSetting().getValue(settings), new OioMaxFrameSizeSetting().getValue(settings)),
                    NetworkUtilisationProvider.unrestricted(false, BackupConnectionParameters.minimumSafeSpeedLimit(devices, timeout)));
            // The timetable model is passed only when the throttle schedule is enabled; log() logs
            // the adjusted parameters and returns them.
            return new SafeBackupConnectionParametersCalculator().calculate(parameters,
                    new BackupNetworkUtilisation(false, throttleScheduleService.getModelOnlyIfEnabled())).log();
        }

        Optional<BackupSession> sessionOf(BackupContext backupContext) {
            // Only online contexts carry a session; any other context, or an online one without a
            // session yet, gives empty.
            return backupContext instanceof OnlineBackupContext
                    ? Optional.ofNullable(((OnlineBackupContext) backupContext).getBackupSession())
                    : Optional.empty();
        }

        Output openOutput(Account account, BackupContext backupContext, Optional<BackupInfo> lastBackup) throws Exception {
            UUID accountId = account.result.getCredentials().getAccountId();
            // Whether this machine's paths are case-sensitive; stored in the layout and passed to
            // every output.
            boolean caseSensitive = storageSystem.getTreePathFactory().isCaseSensitive();
            // An incremental backup keeps the key of the backup it builds on: its index names items
            // whose data was uploaded (encrypted with that key) by earlier backups of the chain.
            SecureKey backupKey = lastBackup.map(BackupInfo::getBackupKey).orElseGet(() -> SecureKey.createRandom(RANDOM));
            // The user key comes from the account's encryption key text; together with the
            // transport key it wraps the backup key in the layout's key table.
            SecureKey userKey = SecureKey.fromString(account.result.getCredentials().getEncryptionKey());
            SecureKey transportKey = backupContext.createTransportKey();
            ImmutableList<BackupSetInfo> backupSets = ImmutableList.of(new BackupSetInfo("Default", DEFAULT_BACKUP_SET, ExtraMap.empty()));
            // NONE when the local copy is off or has no folder; its base info is asked for either
            // way.
            LocalCopyBackupFactory localCopy = localCopyBackupFactory();
            BaseBackupInfo copyBaseInfo = localCopy.getBaseBackupInfo(accountId, backupDate,
                    lastBackup.map(BackupInfo::getBackupDate));
            Optional<MountPointBackupOutputFactory> copyOutput = localCopy.getMountPointBackupOutputFactory(accountId,
                    backupKey, caseSensitive, backupDate.getDateInSeconds(), DEFAULT_BACKUP_SET, backupSets, storageSystem);
            Optional<BackupContext> export = snapshotExportContext(account);
            List<MountPointBackupOutputFactory> extraOutputs = new ArrayList<>();
            copyOutput.ifPresent(extraOutputs::add);
            // Each extra output is built with the same account, backup key, case rule, date and
            // set as the online one; the local copy comes before the export.
            export.ifPresent(snapshot -> extraOutputs.add(snapshot.createMountPointBackupOutputFactory(accountId, backupKey,
                    caseSensitive, backupDate.getDateInSeconds(), 0, DEFAULT_BACKUP_SET, backupSets)));
            // The online context's output comes first, with the local copy and export outputs as
            // extras.
            MountPointBackupMountOutputControlFactory outputs = new MountPointBackupMountOutputControlFactory(
                    backupContext.createMountPointBackupOutputFactory(accountId, backupKey, caseSensitive,
                            backupDate.getDateInSeconds(), 0, DEFAULT_BACKUP_SET, backupSets),
                    extraOutputs);
            return new Output(accountId, backupDate.getDateInSeconds(), caseSensitive, backupKey, userKey, transportKey, outputs,
                    copyBaseInfo, copyOutput, export);
        }

        /**
         * With the snapshot export on, this run also writes a snapshot backup to the export folder,
         * laid out as the import side reads it ({@code <folder>/<accountId>/<backupDate>}).
         */
        private Optional<BackupContext> snapshotExportContext(Account account) throws IOException {
            // With the export off there is no export context, and Output.done skips it.
            if (!snapshotExport.isEnabled()) {
                return Optional.empty();
            }
            UUID accountId = account.result.getCredentials().getAccountId();
            // Index and payload paths come from this location factory, laid out per account and
            // backup date under the export folder.
            SnapshotBackupLocationFactory locations = new SnapshotBackupLocationFactory(
                    backupHistoryLocation.resolvePath(context.settingStore),
                    new Channel(Paths.get(snapshotExport.getPath()), true), new FailureToken());
            DiskBackupOutput output = new DiskBackupOutput(locations.getIndexDirectoryPath(accountId, backupDate),
                    locations.getPayloadDirectoryPath(accountId, backupDate), backupDate.asString(), fileService,
                    objectMapper, locations.getFailureToken(), storageSystem);
            // Unlike the online output, which is given no payload path, the export writes payload
            // files to their own directory, created and logged here.
            LOGGER.info("Snapshot export to {}", fileService.createDirectories(
                    locations.getPayloadDirectoryPath(accountId, backupDate).get().getLocation()));
            RetryManager retryManager = account.retryManagerFactory.create();
            // One retry manager fills both retry arguments here, whereas the online context gets
            // two.
            return Optional.of(new SnapshotBackupOutputFactory(strRes, storageSystem.getTreePathFactory(),
                    securityServiceProvider, issueConsolidator, locations.getFailureToken(), extraDataKeyFilter())
                    .createContext(account.result.getStoragePlatform(), account.result.getStorageServer(),
                            account.result.getCredentials(), backupDate.getDateInSeconds(), context.cancellationToken,
                            retryManager, retryManager, output, new StatusText(), telemetrySession));
        }

        /**
         * The local copy of this run when it is enabled and has a folder, else none.
         */
        private LocalCopyBackupFactory localCopyBackupFactory() {
            LocalCopyModel model = localCopyFeatureService.getModel();
            Optional<Path> path = localCopyLocation.getPath();
            // Either condition alone turns the local copy off for this run.
            if (!model.isEnabled() || path.isEmpty()) {
                return LocalCopyBackupFactory.NONE;
            }
            // findLocalBase is handed over as a method reference, so the copy factory looks up its
            // base when it needs one.
            return new LocalCopyBackupFactoryImpl(strRes, fileService, objectMapper, securityServiceProvider,
                    globalContainerService, backupMetadataService, backupHistoryLocation.resolvePath(context.settingStore),
                    path.get(), model.getGlobalThreshold(), localCopyFeatureService::findLocalBase, extraDataKeyFilter());
        }

        /**
         * The engine calculation of this run, built from the calculator factory of this platform
         * (WindowsBackupCalculatorExecutorFactory with VSS, else UnixBackupCalculatorExecutorFactory)
         * over the whole selection: the local files selection (backup set, global exclusions, full
         * system on Linux), the selections of the enabled features and their dumps' metadata.
         */
        Calculation createCalculation(Account account, BackupContext backupContext, Output output,
                                      Optional<BackupInfo> lastBackup) throws IOException {
            IssueHandler issueHandler = context.issueHandler;
            BackupLocationFactory locationFactory = locationFactory();
            ExtraDataKeyFilterService extraDataKeyFilter = extraDataKeyFilter();
            // The scan entry cache reads its settings through the anonymous settings object below,
            // at the time each is asked for.
            TreeWalkerFactory treeWalkerFactory = new TreeWalkerFactory(new ScanEntryCacheFactory(
                    new ScanEntryDiskCachePath(), scanEntryCacheSettings(), storageSystem.getTreePathFactory(), fileService, strRes));
            BaseBackupInfo baseBackupInfo = output.copyBaseInfo;
            boolean localCopyEnable = output.localCopy.isPresent();
            // Previous mounts are read through the run's context, with cache retrieval governed by
            // its setting, and with the local copy's base info.
            PreviousBackupMountFactory previousMounts = new PreviousBackupMountFactory(extraDataKeyFilter,
                    new BackupCacheRetrievalEnabledSetting().getValue(context.settingStore), backupContext, strRes, baseBackupInfo);
            // Both branches take identical arguments, with hard links disabled and no
            // unselected-link evaluation; only the factory type follows the de-duplication
            // setting.
            BackupStageManagerFactory stageManagers = isStaged()
                    ? new StagedBackupManagerServiceFactory(treeWalkerFactory, strRes, byteSizeFormatter,
                            new BackupAnalysis(), account.result.getAccount(), issueHandler, BackupExtraMode.PROCESSED,
                            fileService, new CbtSupplierService(), locationFactory, HardLinkSupport.disabled,
                            () -> false, localCopyEnable, extraDataKeyFilter, (spec, statistics) -> UnselectedLinkIndexEntryEvaluator.UNUSED)
                    : new StreamBackupManagerServiceFactory(treeWalkerFactory, strRes, byteSizeFormatter,
                            new BackupAnalysis(), account.result.getAccount(), issueHandler, BackupExtraMode.PROCESSED,
                            fileService, new CbtSupplierService(), locationFactory, HardLinkSupport.disabled,
                            () -> false, localCopyEnable, extraDataKeyFilter, (spec, statistics) -> UnselectedLinkIndexEntryEvaluator.UNUSED);
            FileRedirectTracker redirects = new FileRedirectTracker();
            Set<MetaDataItem> metaDataItems = metaDataItems();
            // The dumps start before the engine is built, filling the metadata items and redirects
            // that the configurations below are given; their pre scripts run now.
            List<Dump> dumps = startDumps(issueHandler, metaDataItems, lastBackup, redirects);
            try {
                Engine engine = new Engine(issueHandler, output, lastBackup, backupContext, previousMounts, stageManagers,
                        locationFactory, extraDataKeyFilter, treeWalkerFactory, redirects, metaDataItems, dumps);
                // Platform.isWindows picks the VSS calculator on Windows and the snapshot
                // calculator everywhere else.
                ScanCalculator<BackupResult> scan = Platform.isWindows() ? engine.windows() : engine.unix();
                // The same tracker goes to the executor and the Calculation, which is where
                // BackupTasklet.getStatus reads it.
                return new Calculation(calculatorExecutorFactory.create(scan, engine.tracker), engine.tracker, dumps);
            } catch (IOException | RuntimeException e) {
                // If the engine or executor fails to build, the dumps already started are closed,
                // their post scripts included, before the error propagates.
                new Calculation(null, null, dumps).close();
                throw e;
            }
        }

        /**
         * Feature dumps (DumpService.dump) join here: each ready dump service, in its order, adds its
         * metadata to the META mount's items and its files to the redirects, and its dump gives the
         * selection and index customizers of the run and is closed when the run ends. The scripts'
         * dump runs the pre script now and the post script on close; the full system feature dumps
         * its system metadata (Linux) or boot configuration (Windows); on Windows also the system
         * info, the Windows image backup (wbadmin) and Capita's databases. When one fails to start,
         * those started before it are closed.
         */
        private List<Dump> startDumps(IssueHandler issueHandler, Set<MetaDataItem> metaDataItems,
                                      Optional<BackupInfo> lastBackup, FileRedirectTracker redirects) {
            // orderedStream follows the beans' order, so dumps start, and later close, in that
            // order.
            List<DumpService> services = dumpServices.orderedStream().collect(Collectors.toList());
            List<Dump> dumps = new ArrayList<>();
            try {
                // Only the services the registry reports as ready for this store are started.
                for (DumpService service : new DumpServiceRegistry(strRes, services).allReady(context.settingStore, issueHandler)) {
                    LOGGER.info(service.status(strRes));
                    // Each dump gets a fresh map of its own, while metaDataItems and redirects are
                    // shared by all of them.
                    dumps.add(service.dump(strRes, context.settingStore, storageSystem, context.cancellationToken,
                            telemetrySession, issueHandler, metaDataItems, backupDate, lastBackup, new HashMap<>(),
                            redirects));
                }
            } catch (RuntimeException e) {
                // A later dump's failure closes the ones already started; only RuntimeException
                // can leave this loop, since the method declares no checked exception.
                new Calculation(null, null, dumps).close();
                throw e;
            }
            return dumps;
        }

        /**
         * The snapshot set of the run, decorated by the ready snapshot decorator services (the
         * scripts run before and after the snapshot starts and once it closes).
         */
        private <S extends SnapshotSet> BackupSetScriptDecorator<S> snapshotDecorators(
                ObjectProvider<VolumeSnapshotDecoratorService<S>> services, IssueHandler issueHandler) {
            VolumeSnapshotDecoratorServiceRegistry<S> registry = new VolumeSnapshotDecoratorServiceRegistry<>(strRes,
                    services.orderedStream().collect(Collectors.toList()));
            // The registry is built once; each snapshot set the calculator opens is decorated when
            // it is passed in.
            return set -> registry.forSnapshotSet(context.settingStore, issueHandler, context.cancellationToken, set);
        }

        /**
         * The parts both platforms' calculators take, and the two ways of building the scan.
         */
        private class Engine {
            final IssueHandler issueHandler;
            final Output output;
            final Optional<BackupInfo> lastBackup;
            final BackupContext backupContext;
            final PreviousBackupMountFactory previousMounts;
            final BackupStageManagerFactory stageManagers;
            final BackupLocationFactory locationFactory;
            final ExtraDataKeyFilterService extraDataKeyFilter;
            final TreeWalkerFactory treeWalkerFactory;
            final FileRedirectTracker redirects;
            final Set<MetaDataItem> metaDataItems;
            final List<Dump> dumps;
            /**
             * Snapped once per Engine, so every network connection manager of this scan comes from
             * the same snapshot.
             */
            final NetworkConnectionManagerFactory networkManagers = networkConnectionManagers.snap();
            /**
             * One tracker per Engine, shared by the calculator, the scan and
             * BackupTasklet.getStatus.
             */
            final ProgressTracker<BackupProgress> tracker = new ProgressTracker<>();
            /**
             * The local files selection bound to this machine's path factory and the run's issue
             * handler.
             */
            final FileSelectionModelEditorFunction localFiles;

            Engine(IssueHandler issueHandler, Output output, Optional<BackupInfo> lastBackup, BackupContext backupContext,
                   PreviousBackupMountFactory previousMounts, BackupStageManagerFactory stageManagers,
                   BackupLocationFactory locationFactory, ExtraDataKeyFilterService extraDataKeyFilter,
                   TreeWalkerFactory treeWalkerFactory, FileRedirectTracker redirects,
                   Set<MetaDataItem> metaDataItems, List<Dump> dumps) {
                this.issueHandler = issueHandler;
                this.output = output;
                this.lastBackup = lastBackup;
                this.backupContext = backupContext;
                this.previousMounts = previousMounts;
                this.stageManagers = stageManagers;
                this.locationFactory = locationFactory;
                this.extraDataKeyFilter = extraDataKeyFilter;
                this.treeWalkerFactory = treeWalkerFactory;
                this.redirects = redirects;
                this.metaDataItems = metaDataItems;
                this.dumps = dumps;
                this.localFiles = localFilesSelection.function(storageSystem.getTreePathFactory(), issueHandler);
            }

            ScanCalculator<BackupResult> unix() {
                // Both editor hooks are identity here.
                UnixBackupScanConfiguration configuration = new UnixBackupScanConfiguration(output.accountId,
                        localFiles, editor -> editor, editor -> editor, fileSelectionServices(), metaDataItems,
                        () -> networkManagers.create(false), () -> networkManagers.create(false), strRes, stageManagers,
                        redirects, new FeatureStatsAccumulatorService(strRes), new SelectionModelCheckService(strRes));
                // The dumps' selection customizers are set on the configuration before the
                // calculator receives it.
                customize(configuration);
                UnixSnapshotBackupCalculator calculator = new UnixSnapshotBackupCalculator(telemetrySession,
                        issueHandler, storageSystem, configuration, volumeChecks(),
                        output.mountOutputs, lastBackup, securityServiceProvider, backupContext, context.cancellationToken,
                        strRes, indexCustomizer(), previousMounts, null, output.copyBaseInfo,
                        calculatorFunctionsFactory.create(storageSystem, issueHandler), tracker, functions(configuration),
                        snapshotSetFactory.getObject(), backupDate, snapshotDecorators(snapshotDecorators, issueHandler));
                // Unix has no VSS components, so every client gets an empty component check.
                return scan(calculator, client -> VssComponentCheck.empty());
            }

            /**
             * On Windows the VSS features (full system with its boot configuration and
             * deduplication files, SQL Server, Exchange, Hyper-V, system state, other VSS
             * applications) take part through their backup services: the enabled ones give the
             * writers and components of the VSS session, their file selections, checks and
             * metadata; the file selection features (network shares, Capita) add their files.
             */
            ScanCalculator<BackupResult> windows() throws IOException {
                TreePathFactory treePathFactory = storageSystem.getTreePathFactory();
                VssPathResolver vssPathResolver = vssPathResolverProvider.create(storageSystem.listVolumes());
                // All registered VSS services are snapped; only those with a selection count as
                // enabled, yet the configurator and configuration also receive the full list.
                List<VssBackupService> all = vssServiceRegistry.snapBackupServices(vssPathResolver, context.settingStore);
                List<VssBackupService> enabled = all.stream().filter(VssBackupService::hasSelection)
                        .collect(Collectors.toList());
                // Enabled services are initialised before anything below asks them for writers,
                // checks or selections.
                for (VssBackupService service : enabled) {
                    service.initialise();
                }
                // The union of the writers every enabled service selects; two services naming the
                // same writer class id give one entry.
                Set<UUID> selectedWriters = enabled.stream()
                        .flatMap(service -> service.getSelectedWriterClassIds().stream())
                        .collect(Collectors.toSet());
                // Each check flag is on when any enabled service asks for it.
                boolean fsrChecks = enabled.stream().anyMatch(VssBackupService::fsrChecks);
                boolean backupChecks = enabled.stream().anyMatch(VssBackupService::backupChecks);
                BackupScanConfigurationSupport support = new BackupScanConfigurationSupport(strRes,
                        new ComponentPathSupport(treePathFactory), selectedWriters,
                        new VssWriterOfflineSetting().getAllowedOfflineWriters(context.settingStore),
                        new BackupSelectionSpecFactory(enabled, issueHandler),
                        volumeShadowCopyService, EnabledVssExplicitInclusionService::new,
                        (writerSelection, unchangedOptimizationDisabled, backupType) -> new EnabledVssSelectionToFileSelection(
                                writerSelection, unchangedOptimizationDisabled, backupType, treePathFactory,
                                vssPathResolver, issueHandler, strRes, fsrChecks, backupChecks, false),
                        VssOfflineEntityDetector.fromList(enabled.stream()
                                .flatMap(service -> service.offlineForBackup().stream())
                                .collect(Collectors.toList())));
                List<FileSelectionEditorService> fileSelections = new ArrayList<>();
                // Each enabled VSS service adds its feature files as an editor, ahead of the file
                // selection features.
                enabled.forEach(service -> fileSelections.add(service::getFeatureFileSelections));
                fileSelections.addAll(fileSelectionServices());
                WindowsBackupScanConfiguration configuration = new WindowsBackupScanConfiguration(output.accountId,
                        support, localFiles, editor -> editor, editor -> editor, fileSelections,
                        DefaultVssComponentMessageResolver.backupComponentAdded(strRes,
                                optionals(enabled, VssBackupService::backupAdded)),
                        DefaultVssComponentMessageResolver.backupComponentSucceeded(strRes,
                                optionals(enabled, VssBackupService::backupSuccess)),
                        DefaultVssComponentIssueResolver.backupFailed(optionals(enabled, VssBackupService::backupFailed)),
                        (date, components) -> enabled.forEach(service -> service.backupComponentsCompleted(date, components)),
                        metaDataItems, new BackupVssServiceConfigurator(all, enabled),
                        new VssBackupSpec(VssBackupType.valueOf(new VssBackupTypeSetting().getValue(context.settingStore)),
                                enabled.stream().anyMatch(VssBackupService::enableBackupBootableSystemState), true,
                                selectedWriters.toArray(new UUID[0])),
                        new BackupVssServiceSelectionModelCheckListFactory(enabled),
                        VssComponentCheckFactory.fromList(enabled.stream().map(VssBackupService::getVssComponentCheckFactory)
                                .collect(Collectors.toList())),
                        () -> networkManagers.create(false), () -> networkManagers.create(false), strRes, stageManagers,
                        redirects, new FeatureStatsAccumulatorService(strRes), all, new SelectionModelCheckService(strRes));
                customize(configuration);
                // The VSS errors that the event log receives from now on are reported when the run ends.
                WindowsEventLogCapture eventLog = eventLogCaptureSupplier.get();
                // Added as a dump so Calculation.close runs the VSS error check at the end of the
                // run, alongside the others; being added after startDumps, it closes last.
                dumps.add(new NoImplDump() {
                    @Override
                    public String status(StringResource strRes) {
                        return "";
                    }

                    @Override
                    public void close() {
                        // Takes the collector's lock, like the issue handler, since scan threads
                        // may still be reporting.
                        synchronized (context.issueCollector) {
                            vssErrorCheckingService.check(context.settingStore, () -> true, eventLog, LOGGER,
                                    context.issueCollector);
                        }
                    }
                });
                VssCbtFeatureService cbt = vssCbtFeatureService.getIfAvailable();
                WindowsBackupCalculator calculator = new WindowsBackupCalculator(telemetrySession, issueHandler,
                        storageSystem, configuration, volumeChecks(), output.mountOutputs,
                        lastBackup, securityServiceProvider, backupContext, context.cancellationToken, strRes,
                        indexCustomizer(), previousMounts, null, output.copyBaseInfo, new StatusText(),
                        calculatorFunctionsFactory.create(storageSystem, issueHandler), tracker, functions(configuration),
                        snapshotDecorators(vssSnapshotDecorators, issueHandler),
                        cbt != null && cbt.isSupported() && cbt.isEnabled(context.settingStore));
                // Component checks are built from the live writer model of each snapshot client.
                return scan(calculator, client -> calculator.createComponentCheck(configuration.getLiveWriterModel(client)));
            }

            /**
             * The files of the features that add them to backups (network shares, Capita), with
             * the network volumes they reach registered for the scan.
             */
            private List<FileSelectionEditorService> fileSelectionServices() {
                // Features with nothing to add to this backup give empty and are dropped, in the
                // beans' order.
                List<FileSelectionEditorService> services = fileSelectionServices.orderedStream()
                        .map(service -> service.snapForBackup(storageSystem)).flatMap(Optional::stream)
                        .collect(Collectors.toList());
                // Every kept service registers its network volumes on the storage system before
                // the scan starts.
                services.forEach(service -> service.registerNetworkVolumes(storageSystem));
                return services;
            }

            private void customize(GeneralBackupCalculatorScanConfiguration configuration) {
                // Each dump adds one customizer to each list, in dump order.
                configuration.setFileSelectionModelCustomizers(dumps.stream().map(Dump::getFileSelectionModelCustomizer)
                        .collect(Collectors.toList()));
                configuration.setOfflineSelectionModelCustomizers(dumps.stream()
                        .map(Dump::getOfflineSelectionModelCustomizer).collect(Collectors.toList()));
            }

            /**
             * The checks that the size calculation makes on the selection of each volume.
             */
            private Function<SelectionModel, VolumeCheck> volumeChecks() {
                // Each volume's selection gets only the cyclic-selection check, built from the
                // run's store.
                return model -> new VolumeChecks(model, new Check[] {new CheckCyclicSelections(context.settingStore)});
            }

            private IndexCustomizer indexCustomizer() {
                // With no dumps an absent customizer takes their place; otherwise the customizers
                // of all dumps combine in dump order.
                return dumps.isEmpty() ? new AbsentIndexCustomizer() : new CombinedIndexCustomizer(
                        dumps.stream().map(Dump::getIndexCustomizer).collect(ImmutableList.toImmutableList()));
            }

            private BackupCalculatorFunctions functions(BackupCalculatorFunctions.ScanConfiguration configuration) {
                // A network connection manager is created once for these functions; open files use
                // the default patch mode and hard links stay disabled.
                return new BackupCalculatorFunctions(telemetrySession, strRes,
                        storageSystem, PatchOpenFilesMode.DEFAULT, objectMapper, issueHandler, backupContext,
                        networkManagers.create(false), context.cancellationToken, securityServiceProvider, previousMounts,
                        configuration, false, locationFactory, fileService, output.mountOutputs,
                        BackupExtraMode.PROCESSED, HardLinkSupport.disabled, () -> false, Function.identity(),
                        treeWalkerFactory, extraDataKeyFilter);
            }

            private <S extends SnapshotSet, C extends SnapshotClient> ScanCalculator<BackupResult> scan(
                    Calculator<BackupProgress, BackupResult, BackupAccumulator, S, C> calculator,
                    Function<C, VssComponentCheck> componentChecks) {
                // The scan's executor factory is sized by the maximum concurrent devices of the
                // connection set in createContext.
                return new ScanCalculatorImpl<>("Backup", storageSystem, context.cancellationToken, strRes,
                        new ScanExecutorServiceFactory(connection.getMaximumConcurrentDevices()),
                        new ScanCompletionServiceFactory<>(), calculator,
                        calculatorFunctionsFactory.create(storageSystem, issueHandler), componentChecks,
                        tracker, context.stageInfo, new StatusText());
            }
        }

        private <T> List<T> optionals(List<VssBackupService> services, Function<VssBackupService, Optional<T>> get) {
            // Services that give empty are dropped; the rest keep the services' order.
            return services.stream().map(get).flatMap(Optional::stream).collect(Collectors.toList());
        }

        /**
         * The files the enabled features keep with each backup (their settings), stored in the
         * backup's META mount.
         */
        private Set<MetaDataItem> metaDataItems() {
            // A HashSet, so equal items returned by two services are kept once.
            Set<MetaDataItem> items = new HashSet<>();
            // Only services that are both supported here and enabled in the run's store contribute
            // items.
            metaDataServices.orderedStream()
                    .filter(service -> service.isSupported() && service.isEnabled(context.settingStore))
                    .forEach(service -> items.addAll(service.metaData(context.cancellationToken)));
            return items;
        }

        private BackupLocationFactory locationFactory() {
            // A new location factory per call, resolved against the history location of the run's
            // store.
            return new OnlineBackupLocationFactory(backupHistoryLocation.resolvePath(context.settingStore));
        }

        private ScanEntryCacheSettings scanEntryCacheSettings() {
            SettingStore settings = context.settingStore;
            // Each getter reads its setting when called, not when this object is made.
            return new ScanEntryCacheSettings() {
                @Override
                public boolean getCacheEnabled() {
                    return new ScanEntryCacheEnabledSetting().getValue(settings);
                }

                @Override
                public int getCacheRangeSize() {
                    return new ScanEntryCacheRangeSizeSetting().getValue(settings);
                }

                @Override
                public int getCacheThreshold() {
                    return new ScanEntryCacheThresholdSetting().getValue(settings);
                }
            };
        }

        private ExtraDataKeyFilterService extraDataKeyFilter() {
            // A new filter per call, over the run's store.
            return new ExtraDataKeyFilterService(context.settingStore, strRes);
        }

        private boolean isStaged() {
            // Read on each call; createContext and createCalculation both ask, so they agree as
            // long as the setting does not change between the two.
            return deduplicateBackupSetting.getValue(context.settingStore);
        }
    }

    static BackupMountProgress toDto(ProgressWithStatus<BackupProgress> mount) {
        BackupMountProgress dto = new BackupMountProgress();
        BackupProgress progress = mount.getProgress();
        // DONE maps to COMPLETED, BUSY to ACTIVE, and any other status to QUEUED.
        dto.setStatus(mount.getStatus() == ProgressWithStatus.Status.DONE ? TaskStatusType.COMPLETED
                : mount.getStatus() == ProgressWithStatus.Status.BUSY ? TaskStatusType.ACTIVE : TaskStatusType.QUEUED);
        // A progress without a mount point leaves the DTO's mount point unset.
        if (progress.getMountPoint() != null) {
            dto.setMountPoint(displayPath(progress.getMountPoint()));
        }
        BackupSelectionProgress selection = progress.getSelection();
        dto.setAddedItemCount(selection.getAddedItemCount());
        dto.setChangedItemCount(selection.getChangedItemCount());
        dto.setRemovedItemCount(selection.getRemovedItemCount());
        dto.setUnchangedItemCount(selection.getUnchangedItemCount());
        BackupExecutionProgress execution = progress.getExecution();
        dto.setTotalProcessSize(execution.getTotalItemProcessSize());
        dto.setTotalItemProcessCount(execution.getItemProcessCount());
        dto.setCurrentProcessedPosition(execution.getPayloadCurrentProcessedPosition());
        dto.setCurrentProcessedItemCount(execution.getPayloadCurrentProcessedFileCount());
        dto.setPayloadPosition(execution.getPayloadPosition());
        dto.setCurrentPosition(execution.getItemPosition());
        dto.setCurrentSize(execution.getItemSize());
        return dto;
    }

    static BackupMountSuccess toDto(BackupResult result) {
        BackupMountSuccess dto = new BackupMountSuccess();
        BackupSelectionResult selection = result.getSelection();
        // Copies the result's counts and sizes across field by field, starting with the mount
        // point as the logs show it.
        dto.setMountPoint(displayPath(result.getMountPoint()));
        dto.setPayloadSize(result.getExecution().getPayloadSize());
        dto.setItemProcessCount(result.getExecution().getItemProcessCount());
        dto.setTotalProcessSize(result.getExecution().getTotalItemProcessSize());
        dto.setIndexSize(result.getIndexSize());
        dto.setAddedNodeCount(selection.getAddedNodeCount());
        dto.setAddedItemCount(selection.getAddedItemCount());
        dto.setAddedLinkCount(selection.getAddedLinkCount());
        dto.setTotalAddedSize(selection.getTotalAddedSize());
        dto.setChangedItemCount(selection.getChangedItemCount());
        dto.setTotalChangedSize(selection.getTotalChangedSize());
        dto.setMissingItemCount(selection.getMissingItemCount());
        dto.setTotalMissingSize(selection.getTotalMissingSize());
        dto.setUnchangedNodeCount(selection.getUnchangedNodeCount());
        dto.setUnchangedItemCount(selection.getUnchangedItemCount());
        dto.setUnchangedLinkCount(selection.getUnchangedLinkCount());
        dto.setTotalUnchangedSize(selection.getTotalUnchangedSize());
        dto.setRemovedNodeCount(selection.getRemovedNodeCount());
        dto.setRemovedItemCount(selection.getRemovedItemCount());
        dto.setRemovedLinkCount(selection.getRemovedLinkCount());
        return dto;
    }

    /**
     * The mount point as the logs show it: the root is the separator.
     */
    private static String displayPath(TreePath path) {
        // Segments are joined with the platform's separator, for example a and b give a/b on
        // Linux; the root has no segments, so its empty text becomes the separator alone.
        String full = path.getFullPath(Joiner.on(File.separatorChar));
        return full.isEmpty() ? File.separator : full;
    }
}
