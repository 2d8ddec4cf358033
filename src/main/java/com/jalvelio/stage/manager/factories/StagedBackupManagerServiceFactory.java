/*
 * Implements BackupStageManagerFactory by building a StagedBackupStageManager for each backup run.
 * Fifteen values stay fixed across runs and are captured once in final fields, for example the
 * tree walker factory, hard link support and the local copy switch. createService joins them with
 * the fourteen per-run arguments of the interface and passes all twenty-nine to the manager's
 * constructor. The factory holds no field that changes after construction, so one instance can
 * serve successive runs, and each run gets a new manager.
 */
package com.jalvelio.stage.manager.factories;

import com.jalvelio.backup.BackupExtraMode;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupLocationFactory;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.CbtSupplierService;
import com.jalvelio.backup.MountPointBackupMountOutputControlFactory;
import com.jalvelio.backup.PreviousBackupMountFactory;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.backup.payload.UnselectedLinkIndexEntryEvaluator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.BackupAnalysis;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.format.ByteSizeFormatter;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.ExclusiveWriteAccessCheck;
import com.jalvelio.disk.HardLinkSupport;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.stage.manager.BackupCalculatorUtils;
import com.jalvelio.stage.manager.BackupStageManagerScanConfiguration;
import com.jalvelio.stage.manager.StagedBackupStageManager;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Optional;
import java.util.function.Predicate;

public class StagedBackupManagerServiceFactory implements BackupStageManagerFactory {
    /**
     * Handed to every manager this factory builds, so all runs share this one instance instead of
     * receiving a tree walker factory per call.
     */
    private final TreeWalkerFactory treeWalkerFactory;
    private final StringResource strRes;
    private final ByteSizeFormatter byteSizeFormatter;
    private final BackupAnalysis backupAnalysis;
    private final Account account;
    private final IssueHandler issueHandler;
    /**
     * One extra-data mode applies to every run from this factory. Per-run settings come separately
     * through createService's configuration argument.
     */
    private final BackupExtraMode backupExtraMode;
    private final FileService fileService;
    private final CbtSupplierService cbtSupplierService;
    private final BackupLocationFactory backupLocationFactory;
    private final HardLinkSupport hardLinkSupport;
    /**
     * Held once and given to every manager built here, rather than chosen per run.
     */
    private final BackupEntryScanSettings backupEntryScanSettings;
    /**
     * Fixed for the factory's lifetime, so every manager built here gets the same local copy
     * setting. Per-run values such as backupDateInSeconds come through createService instead.
     */
    private final boolean localCopyEnable;
    private final ExtraDataKeyFilter extraDataKeyFilter;
    /**
     * Passed on as the nested Factory type itself, not as an evaluator that has already been
     * built.
     */
    private final UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkIndexEvaluatorFactory;

    /**
     * Stores each argument in its field with no null check or copy, so whatever is passed here,
     * null included, reaches every manager created later.
     */
    public StagedBackupManagerServiceFactory(TreeWalkerFactory treeWalkerFactory,
                                             StringResource strRes,
                                             ByteSizeFormatter byteSizeFormatter,
                                             BackupAnalysis backupAnalysis,
                                             Account account,
                                             IssueHandler issueHandler,
                                             BackupExtraMode backupExtraMode,
                                             FileService fileService,
                                             CbtSupplierService cbtSupplierService,
                                             BackupLocationFactory backupLocationFactory,
                                             HardLinkSupport hardLinkSupport,
                                             BackupEntryScanSettings backupEntryScanSettings,
                                             boolean localCopyEnable,
                                             ExtraDataKeyFilter extraDataKeyFilter,
                                             UnselectedLinkIndexEntryEvaluator.Factory unselectedLinkIndexEvaluatorFactory) {
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = strRes;
        this.byteSizeFormatter = byteSizeFormatter;
        this.backupAnalysis = backupAnalysis;
        this.account = account;
        this.issueHandler = issueHandler;
        this.backupExtraMode = backupExtraMode;
        this.fileService = fileService;
        this.cbtSupplierService = cbtSupplierService;
        this.backupLocationFactory = backupLocationFactory;
        this.hardLinkSupport = hardLinkSupport;
        this.backupEntryScanSettings = backupEntryScanSettings;
        this.localCopyEnable = localCopyEnable;
        this.extraDataKeyFilter = extraDataKeyFilter;
        this.unselectedLinkIndexEvaluatorFactory = unselectedLinkIndexEvaluatorFactory;
    }

    /**
     * Creates a new StagedBackupStageManager on every call. The factory keeps nothing from one
     * call for the next, and the per-run arguments go only to the returned manager.
     */
    @Override
    public AbstractStageManager<BackupProgress, BackupResult, BackupAccumulator> createService(
            BackupCalculatorUtils backupCalculatorUtils,
            TelemetrySession mainTelemetrySession,
            PreviousBackupMountFactory previousBackupMountFactory,
            MountPointBackupMountOutputControlFactory mountPointOutputFactory,
            Optional<BackupInfo> previousBackupInfo,
            SecurityServiceProvider securityServiceProvider,
            BackupStageManagerScanConfiguration configuration,
            CancellationToken cancellationToken,
            BaseBackupInfo copyBaseInfo,
            long backupDateInSeconds,
            OpenFileHandles openFileHandles,
            ExclusiveWriteAccessCheck exclusiveWriteAccessCheck,
            Predicate<TreePath> volumeDeduplicationSupported,
            VssMountSnapshotSupplier vssMountSnapshotSupplier) {
        // The arguments are positional, so their order must follow the StagedBackupStageManager
        // constructor exactly. Stored fields and call arguments are interleaved:
        // backupCalculatorUtils follows byteSizeFormatter, backupExtraMode sits between
        // cancellationToken and configuration, and localCopyEnable comes before
        // backupDateInSeconds.
        return new StagedBackupStageManager(
                mainTelemetrySession,
                treeWalkerFactory,
                strRes,
                backupAnalysis,
                account,
                issueHandler,
                byteSizeFormatter,
                backupCalculatorUtils,
                previousBackupMountFactory,
                mountPointOutputFactory,
                previousBackupInfo,
                securityServiceProvider,
                cancellationToken,
                backupExtraMode,
                configuration,
                copyBaseInfo,
                fileService,
                cbtSupplierService,
                backupLocationFactory,
                hardLinkSupport,
                localCopyEnable,
                backupDateInSeconds,
                openFileHandles,
                exclusiveWriteAccessCheck,
                backupEntryScanSettings,
                volumeDeduplicationSupported,
                vssMountSnapshotSupplier,
                extraDataKeyFilter,
                unselectedLinkIndexEvaluatorFactory);
    }
}
