/*
 * Builds a size estimate of a selection as one execution stage. For each mount point,
 * prepareMountPoint is called with the volume and the selection. Unless the volume is in the
 * removed or missing sets, it creates a SizeAccumulator and a sizing calculation for that mount
 * point and passes them to the base class's addCalculation along with sizeStage.
 * createExecutionStages then hands that same map to a single ESTIMATION stage, so mount points are
 * prepared through this manager for their calculations to be part of that map.
 */
package com.jalvelio.stage.manager;

import com.jalvelio.ProgressTracker;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.backup.estimation.BackupEntryScanSettings;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.disk.TreeWalkerFactory;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.scan.CalculationService;
import com.jalvelio.scan.ScanErrorLogger;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.size.MountPointInclusionRootSizeCalculation;
import com.jalvelio.size.SizeAccumulator;
import com.jalvelio.size.SizeProgress;
import com.jalvelio.size.SizeResult;
import com.jalvelio.stage.ExecutionStage;
import com.jalvelio.stage.MountPointExecutionStage;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sizes the selection: one stage in which every selected mount point is walked once and its
 * items counted and summed, keeping the largest ones.
 */
public class SizeCalculationStageManager extends AbstractStageManager<SizeProgress, SizeResult, SizeAccumulator> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SizeCalculationStageManager.class);

    private final TreeWalkerFactory treeWalkerFactory;
    private final StringResource strRes;
    /**
     * The one token given to every calculation created here.
     */
    private final CancellationToken cancellationToken;
    private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
    /**
     * Passed to every accumulator; the constructor accepts zero.
     */
    private final int largestItemCount;
    private final StorageSystem storageSystem;
    /**
     * Live views of the calculator's sets: a volume found removed or missing by the time its mount
     * points are prepared has nothing to size.
     */
    private final Set<Volume> removedVolumes;
    private final Set<Volume> missingVolumes;
    /**
     * Handed unchanged to each calculation.
     */
    private final BackupEntryScanSettings backupEntryScanSettings;

    /**
     * Keyed by volume; the same map instance goes to addCalculation during preparation and to the
     * stage built in createExecutionStages.
     */
    private final Map<Volume, VolumeMountsCalculation<SizeProgress, SizeResult>> sizeStage = Maps.newHashMap();

    public SizeCalculationStageManager(TreeWalkerFactory treeWalkerFactory,
                                       StringResource strRes,
                                       CancellationToken cancellationToken,
                                       NetworkConnectionManagerFactory networkConnectionManagerFactory,
                                       int largestItemCount,
                                       StorageSystem storageSystem,
                                       Set<Volume> removedVolumes,
                                       Set<Volume> missingVolumes,
                                       BackupEntryScanSettings backupEntryScanSettings) {
        // Only largestItemCount, strRes, storageSystem and the two volume sets are checked; the
        // other arguments are stored as given.
        Preconditions.checkArgument(largestItemCount >= 0, "largestItemCount must be non-negative");
        this.treeWalkerFactory = treeWalkerFactory;
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.cancellationToken = cancellationToken;
        this.networkConnectionManagerFactory = networkConnectionManagerFactory;
        this.largestItemCount = largestItemCount;
        this.storageSystem = Preconditions.checkNotNull(storageSystem, "storageSystem");
        this.removedVolumes = Preconditions.checkNotNull(removedVolumes, "removedVolumes");
        this.missingVolumes = Preconditions.checkNotNull(missingVolumes, "missingVolumes");
        this.backupEntryScanSettings = backupEntryScanSettings;
    }

    @Override
    protected void prepareMountPoint(ProgressTracker<SizeProgress> tracker,
                                     Volume volume,
                                     MountPointDescriptor mountPointDescriptor,
                                     SelectionSpec selectionSpec,
                                     VssComponentCheck vssComponentCheck,
                                     Function<TreePath, TreePath> redirectionFunction) {
        TreePath mountPoint = mountPointDescriptor.getPath();
        // A volume in either set adds nothing to sizeStage, so it has no calculation in the stage;
        // the mount point is only logged at debug level.
        if (removedVolumes.contains(volume) || missingVolumes.contains(volume)) {
            LOGGER.debug("Not sizing mount point {} of a removed or missing volume", mountPoint);
            return;
        }
        // Each accumulator logs its own scan errors, against an empty selection model.
        SizeAccumulator accumulator = new SizeAccumulator(mountPoint,
                largestItemCount,
                new ScanErrorLogger(strRes, new BasicLayeredSelectionModelEditor().build()));
        // The caller's redirection function goes into the entry system, not into the calculation
        // itself.
        TreeEntrySystem entrySystem = storageSystem.getVolumeEntrySystem(volume, mountPoint, redirectionFunction);
        // The selection model, cancellation token, network connection factory and scan settings
        // are shared by all calculations; only the accumulator and the entry system are new for
        // each mount point.
        addCalculation(volume,
                new MountPointInclusionRootSizeCalculation(treeWalkerFactory,
                        mountPoint,
                        entrySystem,
                        selectionSpec.getSelectionModel(),
                        accumulator,
                        cancellationToken,
                        networkConnectionManagerFactory,
                        backupEntryScanSettings),
                sizeStage,
                tracker);
    }

    /**
     * The single sizing stage takes the next stage number.
     */
    @Override
    public List<ExecutionStage<SizeResult>> createExecutionStages(CalculationService<SizeProgress, SizeResult> calculationService,
                                                                  AtomicInteger stageCounter,
                                                                  Map<TaskProgressStage, List<SizeResult>> resultMap) {
        // getAndIncrement gives this stage the counter's current value and advances it for later
        // stages; for example, a counter at 2 numbers this stage 2 and leaves 3.
        // calculationService and resultMap are passed to the stage unchanged.
        return ImmutableList.of(new MountPointExecutionStage<>(TaskProgressStage.ESTIMATION,
                stageCounter.getAndIncrement(),
                calculationService,
                sizeStage,
                resultMap));
    }
}
