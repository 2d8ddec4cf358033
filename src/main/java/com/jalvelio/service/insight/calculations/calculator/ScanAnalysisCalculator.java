/*
 * Adapts the insight scan analysis to the generic calculator interface, mostly by delegating to
 * ScanAnalysisScanConfiguration and CalculatorFunctions. Two VSS clients take part: the snapshot
 * client from createSnapshotClient, and fileShareClient, which createSnapshotSet creates to start
 * a backup set with no components. The accumulator and the stage manager are both built from the
 * configuration's computed selection spec and VSS selections, not from the selection spec passed
 * to these methods. releaseVolumeSnapshots closes both clients, so it is meant to run after
 * createSnapshotSet and after the scan.
 */
package com.jalvelio.service.insight.calculations.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.VolumeMountPointInclusionRootsFinder;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.scan.calculator.Calculator;
import com.jalvelio.scan.calculator.CalculatorFunctions;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.service.insight.calculations.InsightScanAnalysisAccumulator;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;
import com.jalvelio.service.insight.calculations.ScanAnalysisScanConfiguration;
import com.jalvelio.service.insight.calculations.ScanAnalysisStageManager;
import com.jalvelio.stage.manager.AbstractStageManager;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentMessageResolver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Calculator of an insight scan analysis. The volumes are read live: the VSS client only
 * discovers the writers (to know which files the selected components back up), and the set
 * started is a file share set that makes no shadow copies.
 */
public class ScanAnalysisCalculator implements Calculator<ScanAnalysisMountResult, ScanAnalysisMountResult, InsightScanAnalysisAccumulator, VssBackupSet, VssClient> {

    private final CancellationToken cancellationToken;
    private final StringResource strRes;
    private final ScanAnalysisScanConfiguration configuration;
    private final IssueHandler issueHandler;
    private final CalculatorFunctions calculatorFunctions;
    private final StorageSystem storageSystem;
    private final Function<SelectionModel, VolumeCheck> volumeChecksFunction;

    /**
     * Set only in createSnapshotSet and closed in releaseVolumeSnapshots; it stays null until
     * createSnapshotSet runs.
     */
    private VssClient fileShareClient;

    public ScanAnalysisCalculator(final CancellationToken cancellationToken,
                                  final StringResource strRes,
                                  final ScanAnalysisScanConfiguration configuration,
                                  final IssueHandler issueHandler,
                                  final CalculatorFunctions calculatorFunctions,
                                  final StorageSystem storageSystem,
                                  final Function<SelectionModel, VolumeCheck> volumeChecksFunction) {
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        this.configuration = configuration;
        this.issueHandler = issueHandler;
        this.calculatorFunctions = calculatorFunctions;
        this.storageSystem = storageSystem;
        this.volumeChecksFunction = volumeChecksFunction;
    }

    @Override
    public VssClient createSnapshotClient() {
        // Each call asks the configuration for a new client built with this calculator's issue
        // handler.
        return configuration.createVssClient(issueHandler);
    }

    @Override
    public SelectionSpec getSelectionSpec(final VssClient snapshotClient,
                                          final Iterable<Volume> volumes,
                                          final CancellationToken cancellationToken) {
        // The cancellationToken parameter shadows the field, so the token used here is the one the
        // caller passes.
        return configuration.getSelectionSpec(snapshotClient, volumes, issueHandler, cancellationToken);
    }

    /**
     * Every writer is discovered, so the writer model holds whatever component the backup selects.
     */
    @Override
    public void initializeVolumeSnapshots(VssClient snapshotClient) throws CalculationExecutionException, InterruptedException {
        snapshotClient.initializeForBackup(cancellationToken, VssBackupSpec.discoverAll());
    }

    @Override
    public VssBackupSet createSnapshotSet(SnapshotCreationData<VssClient> snapshotCreationData) {
        // A client separate from the snapshot client, kept in the field so that
        // releaseVolumeSnapshots can close it; snapshotCreationData is not used.
        fileShareClient = configuration.createVssClient(issueHandler);
        fileShareClient.initializeForBackup(cancellationToken, VssBackupSpec.fileShareBackup());
        // An empty component list and an empty message resolver mean the started set names no
        // components.
        return fileShareClient.startBackupSet(Collections.emptyList(), VssComponentMessageResolver.empty());
    }

    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(VssBackupSet snapshotSet,
                                                                                      Volume volume,
                                                                                      TreePath mountPoint) {
        // The backup set builds the redirection from the configuration's file redirect tracker;
        // its Optional may come back empty.
        return snapshotSet.createMountPointRedirectionFunction(volume, mountPoint, configuration.getFileRedirectTracker());
    }

    @Override
    public InsightScanAnalysisAccumulator createMountPointAccumulator(Volume volume,
                                                                    TreePath mountPoint,
                                                                    SelectionSpec selectionSpec) {
        // The volume and selectionSpec arguments are not used; going through
        // ScanAnalysisStageManager.createAccumulator gives these accumulators the same setup as
        // the ones the stage manager builds per mount point.
        return ScanAnalysisStageManager.createAccumulator(mountPoint,
                configuration.getComputedSelectionSpec(),
                configuration.getVssSelections());
    }

    @Override
    public TreeEntrySystem getVolumeTreeEntrySystem(Volume volume,
                                                    TreePath mount,
                                                    Function<TreePath, TreePath> redirectionFunction) {
        return calculatorFunctions.getVolumeTreeEntrySystem(volume, mount, redirectionFunction, true);
    }

    @Override
    public Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots(SelectionSpec selectionSpec,
                                                                                 Iterable<Volume> volumes) {
        // A new finder is made on every call, using the storage system's tree path factory.
        final VolumeMountPointInclusionRootsFinder finder = new VolumeMountPointInclusionRootsFinder(strRes, storageSystem.getTreePathFactory());
        return finder.find(selectionSpec, volumes);
    }

    @Override
    public boolean volumesHaveFatalIssues(SelectionSpec selectionSpec,
                                          Iterable<Volume> volumes) {
        // The predicate count -> count > 0L is true for any count of one or more: 1 gives true and
        // 0 gives false. The volume checks come from volumeChecksFunction.
        return calculatorFunctions.volumesHaveFatalIssues(
            selectionSpec,
            volumes,
            count -> count > 0L,
            volumeChecksFunction
        );
    }

    @Override
    public Set<Device> getDeviceSet(Iterable<Volume> volumes) {
        return calculatorFunctions.getDeviceSet(volumes, Collections.emptyList());
    }

    @Override
    public AbstractStageManager<ScanAnalysisMountResult, ScanAnalysisMountResult, InsightScanAnalysisAccumulator> createStageManager(VssBackupSet snapshotSet) {
        // The snapshot set is not used; the stage manager comes from the configuration's factory
        // with the computed selection spec, this calculator's cancellation token and the VSS
        // selections, the same inputs createMountPointAccumulator uses.
        return configuration.getStageManagerFactory().createService(configuration.getComputedSelectionSpec(),
                cancellationToken,
                configuration.getVssSelections());
    }

    @Override
    public void releaseVolumeSnapshots(final VssClient snapshotClient,
                                       final VssBackupSet snapshotSet) {
        // The file share client is closed as well, after the snapshot client
        try (VssClient ignored = fileShareClient) {
            // If createSnapshotSet never ran, fileShareClient is null and try-with-resources skips
            // closing it. If snapshotClient.close throws, fileShareClient is still closed, and any
            // exception from that close is added to the first as suppressed.
            snapshotClient.close();
        }
    }
}
