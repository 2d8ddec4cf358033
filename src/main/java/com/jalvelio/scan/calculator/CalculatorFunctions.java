/*
 * Helper operations a calculator delegates to: building a mount point redirection map, updating
 * stage progress info, choosing a tree entry system per mount point, collecting the devices to
 * acquire, and running volume checks to decide whether fatal issues exist.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

public interface CalculatorFunctions {
    /**
     * Sentinel devices defined as lambdas returning a fixed label;
     * CalculatorFunctionsImpl.getDeviceSet always adds the missing one to its result.
     */
    Device MISSING_MOUNT_POINT_DEVICE = () -> "missing";
    Device REMOVED_MOUNT_POINT_DEVICE = () -> "removed";

    /**
     * Keys the result by mount point alone, so one mount point listed under two volumes keeps only
     * one function; mount points whose remap result is empty get no entry.
     */
    Map<TreePath, Function<TreePath, TreePath>> createMountPointRedirectionMap(Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots, BiFunction<Volume, TreePath, Optional<Function<TreePath, TreePath>>> remapFunction);
    void updateTaskProgressInfo(TaskProgressStage taskProgressStage, int stageCounter, TaskProgressStageInfo taskProgressStageInfo, StatusText statusText);
    TreeEntrySystem getVolumeTreeEntrySystem(Volume volume, TreePath mountPoint, Function<TreePath, TreePath> remap, boolean scanTarget);
    Set<Device> getDeviceSet(Iterable<Volume> volumes, Collection<Device> additionalDevices);
    /**
     * The predicate receives the count of fatal issues and decides the result, so the caller sets
     * the threshold, for example any count above zero.
     */
    boolean volumesHaveFatalIssues(SelectionSpec selectionSpec, final Iterable<Volume> volumes, final Predicate<Long> fatalIssueCountPredicate, final Function<SelectionModel, VolumeCheck> volumeChecksFunction);
}
