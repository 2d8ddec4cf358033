/*
 * Runs one size calculation of the backup selection and reports it as a task result. execute picks
 * the VSS size services that have a selection, builds a SizeScanConfiguration and a
 * SizeCalculatorExecutor from the shared Context, runs the calculation, and folds the per-mount
 * results of the estimation stage into one SizeCalcSuccess: the counts for each mount, the largest
 * items across all mounts and, if one was generated, the saved selection model. getStatus can run
 * alongside execute and reads progress through the executor field, which stays null until execute
 * creates it. The issues collected during the run set the result's warning and error flags.
 */
package com.jalvelio.service.size;

import com.jalvelio.ProgressWithStatus;
import com.jalvelio.check.Check;
import com.jalvelio.check.CheckCyclicSelections;
import com.jalvelio.check.VolumeChecks;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileSelectionEditorService;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.common.issue.IssueSummary;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.dto.tasks.ScanItemInfo;
import com.jalvelio.dto.tasks.SizeCalcMountProgress;
import com.jalvelio.dto.tasks.SizeCalcMountSuccess;
import com.jalvelio.dto.tasks.SizeCalcProgress;
import com.jalvelio.dto.tasks.SizeCalcSuccess;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.ScanCompletionServiceFactory;
import com.jalvelio.scan.ScanExecutorServiceFactory;
import com.jalvelio.scan.ScanItem;
import com.jalvelio.scan.calculator.CalculatorFunctionsFactory;
import com.jalvelio.selection.SelectionIO;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.size.SizeResult;
import com.jalvelio.size.SizeScanConfiguration;
import com.jalvelio.size.SizeVssServiceConfigurator;
import com.jalvelio.size.calculation.SizeCalculatorExecutor;
import com.jalvelio.size.calculation.SizeCalculatorFactory;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.stage.manager.factories.SizeCalculationStageManagerFactory;
import com.jalvelio.vss.VssClientFactory;
import com.jalvelio.vss.model.VssPathResolver;
import com.jalvelio.vss.selection.DisabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.EnabledVssSelectionToFileSelection;
import com.jalvelio.vss.selection.VssSelectionModelConfiguratorFactory;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Calculates the size of the current backup selection with the scan engine's size calculator:
 * files, folders, links and bytes per mount point, and the largest files.
 */
public class SizeCalculationTasklet implements Tasklet {

    private static final Logger LOGGER = LoggerFactory.getLogger(SizeCalculationTasklet.class);

    /**
     * The collaborators that stay the same from one calculation to the next.
     */
    public static class Context {
        final StringResource strRes;
        final SettingStore settingStore;
        final StorageSystem storageSystem;
        final VssClientFactory vssClientFactory;
        final FileSelectionModelEditorFunction backupSelection;
        final TreeWalkerFactory treeWalkerFactory;
        final NetworkConnectionManagerFactory networkConnectionManagerFactory;
        final BackupEntryScanSettings backupEntryScanSettings;
        final CalculatorFunctionsFactory calculatorFunctionsFactory;
        final List<VssSizeService> vssSizeServices;
        final List<FileSelectionEditorService> fileSelectionServices;
        final VssPathResolver vssPathResolver;

        /**
         * @param vssSizeServices       the VSS features of the calculation (none where there is no VSS)
         * @param fileSelectionServices the files other features add (network shares, Capita)
         */
        public Context(StringResource strRes, SettingStore settingStore, StorageSystem storageSystem,
                       VssClientFactory vssClientFactory, FileSelectionModelEditorFunction backupSelection,
                       TreeWalkerFactory treeWalkerFactory,
                       NetworkConnectionManagerFactory networkConnectionManagerFactory,
                       BackupEntryScanSettings backupEntryScanSettings,
                       CalculatorFunctionsFactory calculatorFunctionsFactory, List<VssSizeService> vssSizeServices,
                       List<FileSelectionEditorService> fileSelectionServices, VssPathResolver vssPathResolver) {
            this.vssSizeServices = vssSizeServices;
            this.fileSelectionServices = fileSelectionServices;
            this.vssPathResolver = vssPathResolver;
            this.strRes = strRes;
            this.settingStore = settingStore;
            this.storageSystem = storageSystem;
            this.vssClientFactory = vssClientFactory;
            this.backupSelection = backupSelection;
            this.treeWalkerFactory = treeWalkerFactory;
            this.networkConnectionManagerFactory = networkConnectionManagerFactory;
            this.backupEntryScanSettings = backupEntryScanSettings;
            this.calculatorFunctionsFactory = calculatorFunctionsFactory;
        }
    }

    /**
     * Cap on the largest items. It is passed to the executor and again to each merge of mount
     * results, so the merged list obeys the same limit as each mount's list.
     */
    static final int LARGEST_ITEM_COUNT = 100;

    private final Context context;
    private final CancellationToken cancellationToken;
    private final IssueCollector issueCollector;
    /**
     * Shared with the executor, which records its stages here while it runs.
     */
    private final TaskProgressStageInfo taskProgressStageInfo = new TaskProgressStageInfo();
    /**
     * Volatile because execute assigns it and getStatus reads it, possibly on another thread. It
     * stays null until the executor is created.
     */
    private volatile SizeCalculatorExecutor executor;

    public SizeCalculationTasklet(Context context, CancellationToken cancellationToken, IssueCollector issueCollector) {
        this.context = context;
        this.cancellationToken = cancellationToken;
        this.issueCollector = issueCollector;
    }

    @Override
    public Result execute() throws Exception {
        SizeCalculationStageManagerFactory stageManagerFactory = new SizeCalculationStageManagerFactory(
                context.treeWalkerFactory, context.strRes, cancellationToken, context.networkConnectionManagerFactory,
                context.storageSystem, context.backupEntryScanSettings);
        // The VSS features with a selection (Windows) add their writers and files, as in a backup.
        List<VssSizeService> enabled = new ArrayList<>();
        // Only services that have a selection are initialised and used. initialise runs here,
        // before their writer ids, flags and file selections are read below.
        for (VssSizeService service : context.vssSizeServices) {
            if (service.hasSelection()) {
                service.initialise();
                enabled.add(service);
            }
        }
        List<FileSelectionEditorService> fileSelections = new ArrayList<>();
        // The method reference adapts each enabled service's getFeatureFileSelections to a
        // FileSelectionEditorService. The feature selections come first, then the Context's own
        // services.
        enabled.forEach(service -> fileSelections.add(service::getFeatureFileSelections));
        fileSelections.addAll(context.fileSelectionServices);
        // Each flag is true if any enabled service asks for it. With no enabled services both are
        // false, and the disabled converter below ignores them.
        boolean fsrChecks = enabled.stream().anyMatch(VssSizeService::fsrChecks);
        boolean backupChecks = enabled.stream().anyMatch(VssSizeService::backupChecks);
        // Writer class ids from all enabled services are collected into a set, so an id two
        // services share appears once. With no enabled service a constant disabled converter is
        // used; otherwise each call builds an enabled converter for the given writer selection.
        // The VSS configurator receives every service in the Context, not only the enabled ones.
        SizeScanConfiguration configuration = new SizeScanConfiguration(Optional.empty(), context.vssClientFactory,
                context.backupSelection, fileSelections,
                enabled.stream().flatMap(service -> service.getSelectedWriterClassIds().stream()).collect(Collectors.toSet()),
                new SizeVssServiceConfigurator(context.vssSizeServices), new SizeSelectionSpecFactory(enabled, issueCollector),
                enabled.isEmpty()
                        ? VssSelectionModelConfiguratorFactory.constant(new DisabledVssSelectionToFileSelection())
                        : (writerSelection, unchangedOptimizationDisabled, backupType) -> new EnabledVssSelectionToFileSelection(
                                writerSelection, unchangedOptimizationDisabled, backupType,
                                context.storageSystem.getTreePathFactory(), context.vssPathResolver, issueCollector,
                                context.strRes, fsrChecks, backupChecks, false),
                enabled.stream().anyMatch(VssSizeService::enableBackupBootableSystemState), stageManagerFactory);
        // The volume checks run only the cyclic-selection check, configured from the setting
        // store.
        executor = new SizeCalculatorFactory().create(issueCollector, context.storageSystem, configuration,
                selectionModel -> new VolumeChecks(selectionModel, new Check[] {new CheckCyclicSelections(context.settingStore)}),
                LARGEST_ITEM_COUNT, cancellationToken, context.strRes, new ScanExecutorServiceFactory(Integer.MAX_VALUE),
                new ScanCompletionServiceFactory<>(), taskProgressStageInfo, new StatusText(),
                context.calculatorFunctionsFactory);
        // Results are grouped by stage; each list holds one SizeResult per mount.
        Map<TaskProgressStage, List<SizeResult>> results = executor.calculate();

        SizeCalcSuccess success = new SizeCalcSuccess();
        SizeResult total = SizeResult.EMPTY;
        // The size stage manager runs its scan as the estimation stage.
        for (SizeResult mount : results.getOrDefault(TaskProgressStage.ESTIMATION, Collections.emptyList())) {
            SizeCalcMountSuccess mountSuccess = new SizeCalcMountSuccess();
            mountSuccess.setItemCount(mount.getItemCount());
            mountSuccess.setLinkCount(mount.getLinkCount());
            mountSuccess.setNodeCount(mount.getNodeCount());
            mountSuccess.setTotalSize(mount.getTotalSize());
            success.getMounts().add(mountSuccess);
            // Adds this mount's counts to the running total and merges its largest items under the
            // same cap.
            total = total.add(mount, LARGEST_ITEM_COUNT);
        }
        // The largest items come from the merged total, not from any one mount, so a big file on
        // any mount can appear in the list.
        for (ScanItem item : total.getLargestItems()) {
            ScanItemInfo info = new ScanItemInfo();
            info.setPath(item.getPath().toStringArray());
            info.setSize(item.getSize());
            // The item times are epoch milliseconds and are turned into Instants here.
            info.setDateModified(Instant.ofEpochMilli(item.getLastModified()));
            info.setDateAccessed(Instant.ofEpochMilli(item.getLastAccessed()));
            success.getLargestItems().add(info);
        }
        // Read after calculate, because the configuration may hold a generated model only once the
        // scan has run; if there is none, no selection model is set.
        configuration.getGeneratedSelectionModel().ifPresent(model -> success.setSelectionModel(SelectionIO.save(model)));
        LOGGER.info("Size of the backup selection: {} files, {} folders, {} links, {} bytes",
                total.getItemCount(), total.getNodeCount(), total.getLinkCount(), total.getTotalSize());
        // The warning flag is set by any warning, the error flag by any error or fatal issue; the
        // full list of issues is returned as well.
        IssueSummary issues = IssueSummary.summarize(issueCollector.getIssues());
        return new Result(issues.getWarningCount() > 0, issues.getErrorAndFatalCount() > 0, success, issueCollector.getIssues());
    }

    @Override
    public TaskStatusValue getStatus() {
        SizeCalcProgress progress = new SizeCalcProgress();
        // Reads the volatile field once, so the null check and the loop use the same executor.
        SizeCalculatorExecutor current = executor;
        // Before execute creates the executor, the caller gets a progress object with no mounts.
        if (current == null) {
            return progress;
        }
        for (ProgressWithStatus<com.jalvelio.size.SizeProgress> mount : current.getProgress()) {
            com.jalvelio.size.SizeProgress value = mount.getProgress();
            SizeCalcMountProgress mountProgress = new SizeCalcMountProgress();
            // DONE maps to COMPLETED and BUSY to ACTIVE; any other status maps to QUEUED.
            mountProgress.setStatus(mount.getStatus() == ProgressWithStatus.Status.DONE ? TaskStatusType.COMPLETED
                    : mount.getStatus() == ProgressWithStatus.Status.BUSY ? TaskStatusType.ACTIVE : TaskStatusType.QUEUED);
            mountProgress.setMountPoint(display(value.getMountPoint()));
            // A null current path stays null here, unlike the mount point, which display turns
            // into an empty string.
            mountProgress.setLastPath(value.getCurrentPath() == null ? null : display(value.getCurrentPath()));
            mountProgress.setTotalSize(value.getTotalSize());
            mountProgress.setItemCount(value.getItemCount());
            mountProgress.setNodeCount(value.getNodeCount());
            mountProgress.setLinkCount(value.getLinkCount());
            mountProgress.setErrorCount(value.getErrorCount());
            progress.getMounts().add(mountProgress);
        }
        return progress;
    }

    /**
     * A null path gives an empty string; otherwise the path is joined with the platform's file
     * separator.
     */
    private static String display(TreePath path) {
        return path == null ? "" : path.getDisplayPath(File.separator);
    }
}
