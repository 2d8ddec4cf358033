/*
 * Implements the calculator helpers against one storage system, issue handler and string resource
 * fixed at construction. Redirection maps are built by asking a caller-supplied remap function
 * about each mount point of each volume. Device sets merge every volume's devices with the
 * missing-mount-point sentinel and any extra devices. Volume checks report each issue to the issue
 * handler and log it, then hand the fatal count to a caller-supplied predicate.
 */
package com.jalvelio.scan.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.check.VolumeCheck;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.issue.Level;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.EmptyTreeEntrySystem;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.disk.TreeEntrySystem;
import com.jalvelio.dto.tasks.TaskProgressStage;
import com.jalvelio.dto.tasks.TaskProgressStageInfo;
import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionSpec;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CalculatorFunctionsImpl implements CalculatorFunctions {
    private static final Logger LOGGER = LoggerFactory.getLogger( CalculatorFunctionsImpl.class );
    private final StringResource strRes;
    private final StorageSystem storageSystem;
    private final IssueHandler issueHandler;

    public CalculatorFunctionsImpl(StringResource strRes, StorageSystem storageSystem, IssueHandler issueHandler) {
        this.strRes = strRes;
        this.storageSystem = storageSystem;
        this.issueHandler = issueHandler;
    }

    public Map<TreePath, Function<TreePath, TreePath>> createMountPointRedirectionMap(final Map<Volume, List<MountPointInclusionRoots>> volumeMountPointRoots, final BiFunction<Volume, TreePath, Optional<Function<TreePath, TreePath>>> remapFunction) {
        // A linked map keeps mount points in the order the input map and its lists yield them; a
        // later duplicate mount point replaces the earlier function but keeps its original
        // position.
        Map<TreePath, Function<TreePath, TreePath>> map = Maps.newLinkedHashMap();

        for ( Map.Entry<Volume, List<MountPointInclusionRoots>> entry : volumeMountPointRoots.entrySet()) {
            for (MountPointInclusionRoots mount : entry.getValue() ) {
                TreePath mountPoint = mount.getMountPoint();
                // An empty Optional means no redirection, so the mount point is skipped rather
                // than mapped to an identity function.
                remapFunction.apply(entry.getKey(), mountPoint).ifPresent( function -> {
                    map.put(mountPoint, function);
                } );
            }
        }

        return map;
    }

    public void updateTaskProgressInfo( TaskProgressStage taskProgressStage, int stageCounter, final TaskProgressStageInfo taskProgressStageInfo, StatusText statusText ) {
        taskProgressStageInfo.setStage(taskProgressStage);
        // The start time is stamped when the stage is entered, using wall clock milliseconds.
        taskProgressStageInfo.setStartedTime(System.currentTimeMillis());
        // The status message comes from the stage itself, resolved through the string resource.
        statusText.set(StatusLevel.INFO, taskProgressStage.getMessage(strRes));
        taskProgressStageInfo.setCurrentStageCount(stageCounter);
    }

    public TreeEntrySystem getVolumeTreeEntrySystem(Volume volume, TreePath mountPoint, final Function<TreePath, TreePath> redirectionFunction, final boolean scanTarget) {
        // Mount points that are not scan targets get an empty entry system and never reach the
        // storage system.
        if (!scanTarget)
            return new EmptyTreeEntrySystem();

        return storageSystem.getVolumeEntrySystem( volume, mountPoint, redirectionFunction );
    }

    public Set<Device> getDeviceSet(final Iterable<Volume> volumes, final Collection<Device> additionalDevices ) {
        // Collecting into a set collapses devices shared by several volumes; for example volumes
        // with devices {A, B} and {B} plus extra device C give {A, B, C, missing}.
        Set<Device> devices = toStream( volumes ).
                map( volume -> volume.getDevices() ).
                flatMap( this::toStream ).
                collect( Collectors.toSet() );

        // The missing mount point sentinel is always included, while the removed one is never
        // added here.
        devices.add( MISSING_MOUNT_POINT_DEVICE );
        devices.addAll(additionalDevices);
        return devices;
    }

    /**
     * Perform volume checks on the candidate volumes determined from the selection.
     */
    public boolean volumesHaveFatalIssues( final SelectionSpec selectionSpec, final Iterable<Volume> volumes, final Predicate<Long> fatalIssueCountPredicate, final Function<SelectionModel, VolumeCheck> volumeChecksFunction ) {
        // The checks are chosen by the selection model; with no checks the method returns false
        // without calling the predicate.
        VolumeCheck volumeChecks = volumeChecksFunction.apply(selectionSpec.getSelectionModel());
        if (volumeChecks == null)
            return false;

        List<Issue> issues = volumeChecks.check( volumes );
        // Every issue reaches the issue handler, whatever its level, before any counting.
        issues.forEach( issueHandler::handle );

        // Each issue is logged as it passes through peek, and only fatal ones are counted; for
        // three issues with one fatal the predicate gets 1.
        long fatalIssueCount = issues.stream().
                peek( issue -> issue.logIssue( strRes, LOGGER ) ).
                filter( issue -> issue.getLevel() == Level.fatal ).
                count();
        return fatalIssueCountPredicate.test( fatalIssueCount );
    }

    /**
     * Builds a sequential stream from any Iterable through its spliterator.
     */
    private <T> Stream<T> toStream(final Iterable<T> iterator) {
        return StreamSupport.stream( iterator.spliterator(), false );
    }
}
