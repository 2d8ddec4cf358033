package com.jalvelio.stage.manager;

import com.jalvelio.IntSuppliers;
import com.jalvelio.MountPointCalculation;
import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.ProgressTracker;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.MountPointDescriptor;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.layout.MountType;
import com.jalvelio.scan.CalculationService;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.stage.ExecutionStage;
import com.jalvelio.vss.scan.VssComponentCheck;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the stage managers a scan runs through. createVolumeMountsCalculations walks every mount
 * point of every volume once and lets the subclass register its calculations per stage (through
 * addCalculation); createExecutionStages then turns those per-stage maps into the execution stages
 * run in order.
 */
public abstract class AbstractStageManager<PROGRESS, RESULT, ACCUMULATOR extends StatisticsAccumulator<PROGRESS, RESULT>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractStageManager.class);

    /**
     * Accumulators already handed to a progress tracker, compared by identity. One accumulator is
     * often shared by the calculations of several stages but must be listed as pending only once.
     */
    private final Set<StatisticsAccumulator<PROGRESS, ?>> trackedAccumulators = Sets.newIdentityHashSet();

    /**
     * Prepares the calculations of every mount point. Mount points are numbered in the order their
     * first calculation starts, out of numberOfMountPointCalculations. A mount point without an
     * entry in mountPointRedirectionMap is read without redirection. Stops early, leaving the
     * remaining mount points unprepared, once the cancellation token is set.
     */
    public void createVolumeMountsCalculations(CancellationToken cancellationToken,
                                               SelectionSpec selectionSpec,
                                               VssComponentCheck vssComponentCheck,
                                               ProgressTracker<PROGRESS> tracker,
                                               Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots,
                                               int numberOfMountPointCalculations,
                                               Map<TreePath, Function<TreePath, TreePath>> mountPointRedirectionMap) {
        Preconditions.checkNotNull(selectionSpec, "selectionSpec");
        Preconditions.checkNotNull(tracker, "tracker");
        AtomicInteger mountIndexCounter = new AtomicInteger();
        for (Map.Entry<Volume, List<MountPointInclusionRoots>> entry : volumeMountPointRoots.entrySet()) {
            Volume volume = entry.getKey();
            for (MountPointInclusionRoots mountPointRoots : entry.getValue()) {
                if (cancellationToken.isCancelled()) {
                    LOGGER.debug("Preparation of mount point calculations cancelled");
                    return;
                }
                TreePath mountPoint = mountPointRoots.getMountPoint();
                MountPointDescriptor mountPointDescriptor = new MountPointDescriptor(
                        getMountType(mountPoint),
                        mountPoint,
                        IntSuppliers.memorize(mountIndexCounter::getAndIncrement),
                        numberOfMountPointCalculations);
                Function<TreePath, TreePath> redirectionFunction =
                        mountPointRedirectionMap.getOrDefault(mountPoint, Function.identity());
                LOGGER.debug("Preparing calculations for mount point {} of volume {}", mountPoint, volume.getName());
                prepareMountPoint(tracker, volume, mountPointDescriptor, selectionSpec, vssComponentCheck, redirectionFunction);
            }
        }
    }

    /**
     * A single-element path is a volume root, anything deeper is mounted relative to it.
     */
    protected static MountType getMountType(TreePath mountPoint) {
        return mountPoint.getElementCount() == 1 ? MountType.ROOT : MountType.RELATIVE;
    }

    /**
     * Builds the calculations of one mount point and registers each with addCalculation in the map
     * of the stage it runs in.
     */
    protected abstract void prepareMountPoint(ProgressTracker<PROGRESS> tracker,
                                              Volume volume,
                                              MountPointDescriptor mountPointDescriptor,
                                              SelectionSpec selectionSpec,
                                              VssComponentCheck vssComponentCheck,
                                              Function<TreePath, TreePath> redirectionFunction);

    /**
     * Appends the calculation to the volume's entry of one stage map, creating the entry on first
     * use. Its accumulator is listed as pending in the tracker the first time it is seen.
     */
    protected void addCalculation(Volume volume,
                                  MountPointCalculation<PROGRESS, RESULT> calculation,
                                  Map<Volume, VolumeMountsCalculation<PROGRESS, RESULT>> stage,
                                  ProgressTracker<PROGRESS> tracker) {
        StatisticsAccumulator<PROGRESS, RESULT> accumulator = calculation.getAccumulator();
        synchronized (trackedAccumulators) {
            if (trackedAccumulators.add(accumulator)) {
                tracker.add(accumulator);
            }
        }
        stage.computeIfAbsent(volume, v -> new VolumeMountsCalculation<>(v, tracker))
             .getCalculations()
             .add(calculation);
    }

    /**
     * Wraps the prepared per-stage calculations into execution stages, in run order. Stage numbers
     * are taken from stageCounter, and each stage stores its results in resultMap under its
     * progress stage.
     */
    public abstract List<ExecutionStage<RESULT>> createExecutionStages(CalculationService<PROGRESS, RESULT> calculationService,
                                                                       AtomicInteger stageCounter,
                                                                       Map<TaskProgressStage, List<RESULT>> resultMap);
}
