package com.jalvelio.service.backup;

import com.jalvelio.ProgressTracker;
import com.jalvelio.ProgressWithStatus;
import com.jalvelio.backup.AbsentIndexCustomizer;
import com.jalvelio.backup.BackupContext;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.BackupMetadataService;
import com.jalvelio.backup.MountPointBackupOutputFactory;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactory;
import com.jalvelio.backup.localcopy.LocalCopyBackupFactoryImpl;
import com.jalvelio.backup.snapshot.GlobalContainerService;
import com.jalvelio.dto.localcopy.LocalCopyModel;
import com.jalvelio.service.local.copy.LocalCopyFeatureService;
import com.jalvelio.service.locations.LocalCopyLocation;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.OnlineBackupLocationFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.UnixBackupScanConfiguration;
import com.jalvelio.backup.BackupAnalysisIssueConsolidator;
import com.jalvelio.backup.BackupSelectionProgress;
import com.jalvelio.backup.CbtSupplierService;
import com.jalvelio.backup.calculator.BackupCalculatorExecutor;
import com.jalvelio.backup.calculator.BackupCalculatorExecutorFactory;
import com.jalvelio.backup.calculator.BackupCalculatorFunctions;
import com.jalvelio.backup.calculator.BackupSetScriptDecorator;
import com.jalvelio.backup.calculator.UnixSnapshotBackupCalculator;
import com.jalvelio.backup.check.SelectionModelCheckService;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.backup.online.OnlineBackupContext;
import com.jalvelio.backup.online.OnlineBackupContextFactory;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.backup.statistics.BackupExecutionProgress;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.tracking.FeatureStatsAccumulatorService;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.cloud.BackupSession;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.backuppayload.OioConnectionParameters;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.shared.progress.ProgressImpl;
import com.jalvelio.disk.DiskBackupOutput;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.disk.cache.ScanEntryCacheFactory;
import com.jalvelio.disk.cache.ScanEntryCacheSettings;
import com.jalvelio.disk.cache.ScanEntryDiskCachePath;
import com.jalvelio.common.StatusText;
import com.jalvelio.shared.settings.BackupCacheRetrievalEnabledSetting;
import com.jalvelio.shared.settings.ScanEntryCacheEnabledSetting;
import com.jalvelio.shared.settings.ScanEntryCacheRangeSizeSetting;
import com.jalvelio.shared.settings.ScanEntryCacheThresholdSetting;
import com.jalvelio.dto.tasks.BackupMountProgress;
import com.jalvelio.dto.tasks.BackupMountSuccess;
import com.jalvelio.backup.statistics.BackupSelectionResult;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.index.ExtraDataKeyFilterService;
import com.jalvelio.layout.Layout;
import com.jalvelio.layout.LayoutDetail;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.layout.MountTable;
import com.jalvelio.layout.OsDetailSupplier;
import com.jalvelio.network.NetworkConnectionManagerFactoryProvider;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.retries.RetryManagerFactory;
import com.jalvelio.retries.RetryManagerService;
import com.jalvelio.cloud.RetryStatus;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactoryImpl;
import com.jalvelio.scan.calculator.ScanCalculatorImpl;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.account.BackupAccountEnabledCheck;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.backupset.BackupSetService;
import com.jalvelio.service.locations.BackupHistoryLocation;
import org.springframework.beans.factory.ObjectProvider;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.backup.PatchOpenFilesMode;
import com.jalvelio.shared.settings.DeduplicateBackupSetting;
import com.jalvelio.shared.settings.MaximumConcurrentDevicesSetting;
import com.jalvelio.stage.manager.factories.BackupStageManagerFactory;
import com.jalvelio.stage.manager.factories.StagedBackupManagerServiceFactory;
import com.jalvelio.stage.manager.factories.StreamBackupManagerServiceFactory;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Bytes;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.telemetry.TelemetrySessionProvider;
import com.talrotro.volsnap.snapshot.SnapshotSetFactory;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicReference;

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

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(BackupTaskletContextFactory.class);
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
    private final SnapshotSetFactory snapshotSetFactory;
    private final BackupSetService backupSetService;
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
    private final org.springframework.beans.factory.ListableBeanFactory beans;
    private final ScheduledExecutorService sessionUpdates = Executors.newSingleThreadScheduledExecutor();

    @Autowired
    public BackupTaskletContextFactory(StringResource strRes, BackupPreFlightChecks preFlightChecks,
            BackupAccountResolverFactory backupAccountResolverFactory, RetryManagerService retryManagerService,
            RemoteBackupLocatorService remoteBackupLocatorService, ObjectProvider<BackupDownloader> backupDownloader,
            StorageSystemService storageSystemService, BackupHistoryLocation backupHistoryLocation,
            SecurityServiceProvider securityServiceProvider, LayoutService layoutService,
            BackupAnalysisIssueConsolidator issueConsolidator, TelemetrySessionProvider telemetrySessionProvider,
            BackupCalculatorExecutorFactory calculatorExecutorFactory,
            SnapshotSetFactory snapshotSetFactory,
            BackupSetService backupSetService, NetworkConnectionManagerFactoryProvider networkConnectionManagers,
            FileService fileService, ByteSizeFormatter byteSizeFormatter, ObjectMapper objectMapper,
            OsDetailSupplier osDetailSupplier, LocalCopyFeatureService localCopyFeatureService,
            LocalCopyLocation localCopyLocation, GlobalContainerService globalContainerService,
            BackupMetadataService backupMetadataService, org.springframework.beans.factory.ListableBeanFactory beans) {
        this.beans = beans;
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
        this.calculatorFunctionsFactory = new CalculatorFunctionsFactoryImpl(strRes);
        this.snapshotSetFactory = snapshotSetFactory;
        this.backupSetService = backupSetService;
        this.networkConnectionManagers = networkConnectionManagers;
        this.fileService = fileService;
        this.byteSizeFormatter = byteSizeFormatter;
        this.objectMapper = objectMapper;
        this.maximumConcurrentDevicesSetting = new MaximumConcurrentDevicesSetting();
        this.deduplicateBackupSetting = new DeduplicateBackupSetting();
    }

    /**
     * The per-run objects; the same cancellation token goes to the task builder and the tasklets.
     */
    public Context create(BackupInvocationType invocationType, SettingStore settingStore) {
        return new Context(invocationType, settingStore);
    }

    public class Context implements Tasklet.Factory {
        private final BackupInvocationType invocationType;
        private final SettingStore settingStore;
        private final CancellationToken cancellationToken = new CancellationToken();
        private final AtomicReference<BackupSession> session = new AtomicReference<>();
        private final TaskProgressStageInfo stageInfo = TaskProgressStageInfo.create(0);

        Context(BackupInvocationType invocationType, SettingStore settingStore) {
            this.invocationType = invocationType;
            this.settingStore = settingStore;
        }

        public CancellationToken getCancellationToken() {
            return cancellationToken;
        }

        /**
         * The session of the running backup, empty before it began and after it ended.
         */
        public Optional<BackupSession> getSession() {
            return Optional.ofNullable(session.get());
        }

        @Override
        public String getTaskName() {
            return strRes.getString("backup.task.name");
        }

        @Override
        public BackupTasklet create(Instant taskTime) {
            return new BackupTasklet(new Run(this, taskTime), cancellationToken, stageInfo, session);
        }
    }

    /**
     * The account of one run and its retry manager.
     */
    static class Account {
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
        final long backupDateInSeconds;
        final boolean caseSensitive;
        final SecureKey backupKey;
        final SecureKey userKey;
        final SecureKey transportKey;
        final MountPointBackupMountOutputControlFactory mountOutputs;
        final BaseBackupInfo copyBaseInfo;
        final Optional<MountPointBackupOutputFactory> localCopy;

        Output(UUID accountId, long backupDateInSeconds, boolean caseSensitive, SecureKey backupKey, SecureKey userKey,
               SecureKey transportKey, MountPointBackupMountOutputControlFactory mountOutputs,
               BaseBackupInfo copyBaseInfo, Optional<MountPointBackupOutputFactory> localCopy) {
            this.copyBaseInfo = copyBaseInfo;
            this.localCopy = localCopy;
            this.accountId = accountId;
            this.backupDateInSeconds = backupDateInSeconds;
            this.caseSensitive = caseSensitive;
            this.backupKey = backupKey;
            this.userKey = userKey;
            this.transportKey = transportKey;
            this.mountOutputs = mountOutputs;
        }

        /**
         * Writes the final layout into the local copy, if one is written.
         */
        void done(Layout layout) throws IOException {
            if (localCopy.isPresent()) {
                localCopy.get().done(layout);
            }
        }

        ImmutableList<MountEntry> mountEntries(List<BackupResult> results) {
            ImmutableList.Builder<MountEntry> entries = ImmutableList.builder();
            for (BackupResult result : results) {
                if (result.isMountRemoved() || result.getMountType().isEmpty()) {
                    continue;
                }
                Map<String, String> stats = new java.util.TreeMap<>();
                result.getMetrics().forEach((k, v) -> stats.put(k, String.valueOf(v)));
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
            try (SecurityService security = securityServiceProvider.create()) {
                byte[] keyTable = security.encryptKeyTable(backupKey, ImmutableList.of(userKey, transportKey));
                byte[] iv = security.nextIvGCM(new byte[12]);
                byte[] tag = new byte[16];
                byte[] mountTable = MountTable.toByteArray(mounts);
                security.encryptGCM(backupKey, iv, tag, mountTable, 0, mountTable.length, mountTable, 0);
                return new Layout(accountId, backupDateInSeconds, DEFAULT_BACKUP_SET, caseSensitive,
                        new LayoutDetail(Collections.singletonMap(FeatureType.LOCAL_FILES.getId(),
                                FeatureType.LOCAL_FILES.getName()), Collections.emptyMap(),
                                osDetailSupplier.get()),
                        keyTable, Bytes.concat(iv, tag, mountTable));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    /**
     * The engine calculation of one run and the tracker that reports its mounts.
     */
    static class Calculation {
        private final BackupCalculatorExecutor executor;
        private final ProgressTracker<com.jalvelio.backup.BackupProgress> tracker;

        Calculation(BackupCalculatorExecutor executor, ProgressTracker<com.jalvelio.backup.BackupProgress> tracker) {
            this.executor = executor;
            this.tracker = tracker;
        }

        BackupCalculatorExecutor getExecutor() {
            return executor;
        }

        ProgressTracker<com.jalvelio.backup.BackupProgress> getTracker() {
            return tracker;
        }
    }

    /**
     * The steps of one run, in the order {@link BackupTasklet} calls them.
     */
    class Run {
        private final Context context;
        private final BackupDate backupDate;
        private final TelemetrySession telemetrySession;
        private final StorageSystem storageSystem;

        Run(Context context, Instant taskTime) {
            this.context = context;
            this.backupDate = new BackupDate(taskTime.getEpochSecond());
            this.telemetrySession = telemetrySessionProvider.get();
            this.storageSystem = storageSystemService.getStorageSystem(context.settingStore);
        }

        void checkPreFlight() throws BackupPreFlightChecks.BackupLiftoffException {
            preFlightChecks.check(context.invocationType, context.settingStore);
        }

        Account resolveAccount() throws Exception {
            RetryManagerFactory retries = retryManagerService.create(context.settingStore, context.cancellationToken,
                    new RetryStatus());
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
            List<StoragePlatformBackupInfo> backups = remoteBackupLocatorService.getRemoteSortedBackups(
                    context.settingStore, account.result.getCredentials(), context.cancellationToken,
                    telemetrySession, false, false, Optional.empty());
            if (backups.isEmpty()) {
                return Optional.empty();
            }
            BackupDate last = BackupDate.fromInstant(backups.get(0).getBackupDate(strRes));
            return Optional.of(backupDownloader.getObject().download(account.result.getCredentials(), context.settingStore, last,
                    new ProgressImpl(), Optional.empty(), telemetrySession));
        }

        BackupContext createContext(Account account) throws IOException {
            BackupNetworkUtilisation utilisation = new BackupNetworkUtilisation(false, Optional.empty());
            OnlineBackupContextFactory factory = new OnlineBackupContextFactory(strRes,
                    storageSystem.getTreePathFactory(), securityServiceProvider, layoutService, issueConsolidator,
                    16 * 1024 * 1024, new OioConnectionParameters(500, 64 * 1024, 1024 * 1024), 60_000,
                    new AbortionToken(), () -> new com.jalvelio.backup.online.NetworkUtilisation(false, null, 0), sessionUpdates,
                    isStaged(), IssueHandler.empty(), extraDataKeyFilter());
            java.nio.file.Path indexDirectory = fileService.createDirectories(locationFactory().getIndexDirectoryPath(
                    account.result.getCredentials().getAccountId(), backupDate));
            DiskBackupOutput output = new DiskBackupOutput(indexDirectory, Optional.empty(),
                    backupDate.asString(), fileService, objectMapper, locationFactory().getFailureToken(),
                    storageSystem);
            // The meta mount is backed up from this folder even when no feature stores an item in it.
            fileService.createDirectories(output.getMetaPath());
            RetryManager retryManager = account.retryManagerFactory.create();
            return factory.createContext(account.result.getStoragePlatform(), account.result.getStorageServer(),
                    account.result.getCredentials(), backupDate.getDateInSeconds(), context.cancellationToken,
                    retryManager, account.retryManagerFactory.create(), output, new StatusText(),
                    telemetrySession);
        }

        Optional<BackupSession> sessionOf(BackupContext backupContext) {
            return backupContext instanceof OnlineBackupContext
                    ? Optional.ofNullable(((OnlineBackupContext) backupContext).getBackupSession())
                    : Optional.empty();
        }

        Output openOutput(Account account, BackupContext backupContext, Optional<BackupInfo> lastBackup) throws Exception {
            UUID accountId = account.result.getCredentials().getAccountId();
            boolean caseSensitive = storageSystem.getTreePathFactory().isCaseSensitive();
            // An incremental backup keeps the key of the backup it builds on: its index names items
            // whose data was uploaded (encrypted with that key) by earlier backups of the chain.
            SecureKey backupKey = lastBackup.map(BackupInfo::getBackupKey).orElseGet(() -> SecureKey.createRandom(RANDOM));
            SecureKey userKey = SecureKey.fromString(account.result.getCredentials().getEncryptionKey());
            SecureKey transportKey = backupContext.createTransportKey();
            ImmutableList<BackupSetInfo> backupSets = ImmutableList.of(new BackupSetInfo("Default", DEFAULT_BACKUP_SET, ExtraMap.empty()));
            LocalCopyBackupFactory localCopy = localCopyBackupFactory();
            BaseBackupInfo copyBaseInfo = localCopy.getBaseBackupInfo(accountId, backupDate,
                    lastBackup.map(BackupInfo::getBackupDate));
            Optional<MountPointBackupOutputFactory> copyOutput = localCopy.getMountPointBackupOutputFactory(accountId,
                    backupKey, caseSensitive, backupDate.getDateInSeconds(), DEFAULT_BACKUP_SET, backupSets, storageSystem);
            MountPointBackupMountOutputControlFactory outputs = new MountPointBackupMountOutputControlFactory(
                    backupContext.createMountPointBackupOutputFactory(accountId, backupKey, caseSensitive,
                            backupDate.getDateInSeconds(), 0, DEFAULT_BACKUP_SET, backupSets),
                    copyOutput.map(List::of).orElse(List.of()));
            return new Output(accountId, backupDate.getDateInSeconds(), caseSensitive, backupKey, userKey, transportKey, outputs,
                    copyBaseInfo, copyOutput);
        }

        /**
         * The local copy of this run when it is enabled and has a folder, else none.
         */
        private LocalCopyBackupFactory localCopyBackupFactory() {
            LocalCopyModel model = localCopyFeatureService.getModel();
            Optional<java.nio.file.Path> path = localCopyLocation.getPath();
            if (!model.isEnabled() || path.isEmpty()) {
                return LocalCopyBackupFactory.NONE;
            }
            return new LocalCopyBackupFactoryImpl(strRes, fileService, objectMapper, securityServiceProvider,
                    globalContainerService, backupMetadataService, backupHistoryLocation.resolvePath(context.settingStore),
                    path.get(), model.getGlobalThreshold(), localCopyFeatureService::findLocalBase, extraDataKeyFilter());
        }

        Calculation createCalculation(Account account, BackupContext backupContext, Output output,
                                      Optional<BackupInfo> lastBackup) {
            IssueHandler issueHandler = IssueHandler.empty();
            CancellationToken cancellationToken = context.cancellationToken;
            BackupLocationFactory locationFactory = locationFactory();
            ExtraDataKeyFilterService extraDataKeyFilter = extraDataKeyFilter();
            TreeWalkerFactory treeWalkerFactory = new TreeWalkerFactory(new ScanEntryCacheFactory(
                    new ScanEntryDiskCachePath(), scanEntryCacheSettings(), storageSystem.getTreePathFactory(), fileService, strRes));
            BaseBackupInfo baseBackupInfo = output.copyBaseInfo;
            boolean localCopyEnable = output.localCopy.isPresent();
            PreviousBackupMountFactory previousMounts = new PreviousBackupMountFactory(extraDataKeyFilter,
                    new BackupCacheRetrievalEnabledSetting().getValue(context.settingStore), backupContext, strRes, baseBackupInfo);
            BackupStageManagerFactory stageManagers = isStaged()
                    ? new StagedBackupManagerServiceFactory(treeWalkerFactory, strRes, byteSizeFormatter,
                            new BackupAnalysis(), account.result.getAccount(), issueHandler, BackupExtraMode.PROCESSED,
                            fileService, new CbtSupplierService(), locationFactory, HardLinkSupport.disabled,
                            () -> false, localCopyEnable, extraDataKeyFilter, (spec, statistics) -> UnselectedLinkIndexEntryEvaluator.UNUSED)
                    : new StreamBackupManagerServiceFactory(treeWalkerFactory, strRes, byteSizeFormatter,
                            new BackupAnalysis(), account.result.getAccount(), issueHandler, BackupExtraMode.PROCESSED,
                            fileService, new CbtSupplierService(), locationFactory, HardLinkSupport.disabled,
                            () -> false, localCopyEnable, extraDataKeyFilter, (spec, statistics) -> UnselectedLinkIndexEntryEvaluator.UNUSED);
            var networkManagers = networkConnectionManagers.snap();
            UnixBackupScanConfiguration configuration = new UnixBackupScanConfiguration(output.accountId,
                    (modelId, volumes) -> localSelection(),
                    editor -> editor, editor -> editor, List.of(), metaDataItems(),
                    () -> networkManagers.create(false), () -> networkManagers.create(false), strRes, stageManagers,
                    new FileRedirectTracker(), new FeatureStatsAccumulatorService(strRes),
                    new SelectionModelCheckService(strRes));
            BackupCalculatorFunctions functions = new BackupCalculatorFunctions(telemetrySession, strRes,
                    storageSystem, PatchOpenFilesMode.DEFAULT, objectMapper, issueHandler, backupContext,
                    networkManagers.create(false), cancellationToken, securityServiceProvider, previousMounts,
                    configuration, false, locationFactory, fileService, output.mountOutputs,
                    BackupExtraMode.PROCESSED, HardLinkSupport.disabled, () -> false, java.util.function.Function.identity(), treeWalkerFactory,
                    extraDataKeyFilter);
            ProgressTracker<com.jalvelio.backup.BackupProgress> tracker = new ProgressTracker<>();
            UnixSnapshotBackupCalculator calculator = new UnixSnapshotBackupCalculator(telemetrySession,
                    issueHandler, storageSystem, configuration, model -> volumes -> Collections.emptyList(),
                    output.mountOutputs, lastBackup, securityServiceProvider, backupContext, cancellationToken,
                    strRes, new AbsentIndexCustomizer(), previousMounts, null, baseBackupInfo, calculatorFunctionsFactory.create(storageSystem, issueHandler),
                    tracker, functions, snapshotSetFactory, backupDate, BackupSetScriptDecorator.DISABLED());
            TaskProgressStageInfo stageInfo = context.stageInfo;
            ScanCalculatorImpl<com.jalvelio.backup.BackupProgress, BackupResult, ?, ?, ?> scan = new ScanCalculatorImpl<>(
                    "Backup", storageSystem, cancellationToken, strRes,
                    new ScanExecutorServiceFactory(Math.max(1, maximumConcurrentDevicesSetting.getValue(context.settingStore))),
                    new ScanCompletionServiceFactory<>(), calculator,
                    calculatorFunctionsFactory.create(storageSystem, issueHandler), client -> VssComponentCheck.empty(),
                    tracker, stageInfo, new StatusText());
            return new Calculation(calculatorExecutorFactory.create(scan, tracker), tracker);
        }

        /**
         * The files the enabled features keep with each backup (their settings), stored in the
         * backup's META mount; a feature whose service this build cannot create is left out.
         */
        private java.util.Set<MetaDataItem> metaDataItems() {
            java.util.Set<MetaDataItem> items = new java.util.HashSet<>();
            for (String name : beans.getBeanNamesForType(MetaDataService.class)) {
                try {
                    MetaDataService service = beans.getBean(name, MetaDataService.class);
                    if (service.isSupported() && service.isEnabled(context.settingStore)) {
                        items.addAll(service.metaData(context.cancellationToken));
                    }
                } catch (org.springframework.beans.BeansException e) {
                    LOGGER.debug("No metadata from {}", name, e);
                }
            }
            return items;
        }

        private BasicLayeredSelectionModelEditor localSelection() {
            BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
            SelectionIO.load(SelectionIO.save(backupSetService.getLocalSelectionModel(true)),
                    storageSystem.getTreePathFactory().create(), editor);
            return editor;
        }

        private BackupLocationFactory locationFactory() {
            return new OnlineBackupLocationFactory(backupHistoryLocation.resolvePath(context.settingStore));
        }

        private ScanEntryCacheSettings scanEntryCacheSettings() {
            SettingStore settings = context.settingStore;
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
            return new ExtraDataKeyFilterService(context.settingStore, strRes);
        }

        private boolean isStaged() {
            return deduplicateBackupSetting.getValue(context.settingStore);
        }
    }

    static BackupMountProgress toDto(ProgressWithStatus<com.jalvelio.backup.BackupProgress> mount) {
        BackupMountProgress dto = new BackupMountProgress();
        com.jalvelio.backup.BackupProgress progress = mount.getProgress();
        dto.setStatus(mount.getStatus() == ProgressWithStatus.Status.DONE ? TaskStatusType.COMPLETED
                : mount.getStatus() == ProgressWithStatus.Status.BUSY ? TaskStatusType.ACTIVE : TaskStatusType.QUEUED);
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
    private static String displayPath(com.jalvelio.common.treepath.TreePath path) {
        String full = path.getFullPath(com.google.common.base.Joiner.on(java.io.File.separatorChar));
        return full.isEmpty() ? java.io.File.separator : full;
    }
}
