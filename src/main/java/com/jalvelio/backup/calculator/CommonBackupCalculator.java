/*
 * Holds the platform-independent steps of a backup calculation and hands platform-specific work to
 * an injected Functions implementation. findVolumeMountPointRoots finds the inclusion roots per
 * volume for a selection, then passes them, with the removed and missing volume sets, to
 * Functions.classifyVolumeStatus. createMountPointRedirectionFunction later checks those same set
 * instances to skip redirection. createPostScanCalculations forwards the per-volume calculation
 * and estimation maps to Functions.postCalculations, together with the last backup info and
 * progress tracker held here.
 */
package com.jalvelio.backup.calculator;

import com.jalvelio.MountPointInclusionRoots;
import com.jalvelio.ProgressTracker;
import com.jalvelio.VolumeMountPointInclusionRootsFinder;
import com.jalvelio.VolumeMountsCalculation;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupProgress;
import com.jalvelio.backup.BackupVolumeMountPointInclusionRootsFinder;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.tracking.FeatureSelectionServiceSummaryTracker;
import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.OpenFileHandles;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.SelectionSpec;
import com.jalvelio.stage.manager.BackupCalculatorUtils;
import com.talrotro.volsnap.snapshot.BackupSnapshotSet;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Shared backup calculation steps; platform specific work is delegated to {@link Functions}.
 */
public class CommonBackupCalculator {

  /**
   * Settings the shared steps need from the scan configuration. Only the file redirect tracker is
   * used, when building mount point redirection functions.
   */
  public interface ScanConfiguration {

    FileRedirectTracker getFileRedirectTracker();
  }

  /**
   * Platform-specific hooks. The interface is package-private, so implementations must live in
   * this package.
   */
  interface Functions {

    /**
     * Gets the calculation and estimation maps keyed by volume, plus the shared last backup info
     * and progress tracker. The concurrency limit arrives unchanged from
     * createPostScanCalculations.
     */
    void postCalculations(
            Iterable<Volume> scannedVolumes,
            int maxConcurrentMacOSXCalculations,
            Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> calculations,
            Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> estimations,
            Optional<BackupInfo> lastBackupInfo,
            ProgressTracker<BackupProgress> progressTracker,
            BackupCalculatorUtils calculatorUtils ) throws InterruptedException, CalculationExecutionException;

    /**
     * Takes the snapshot set's optional redirect and returns the one actually used, so a platform
     * can wrap, replace or drop it.
     */
    Optional<Function<TreePath, TreePath>> importRedirect(
            Optional<Function<TreePath, TreePath>> redirectFunction);

    /**
     * Called with the roots just found and the calculator's own removed and missing volume sets.
     */
    void classifyVolumeStatus(
            Map<Volume, List<MountPointInclusionRoots>> volumeMountPointMap,
            Set<Volume> removedVolumes,
            Set<Volume> missingVolumes );

    void saveFeatureSelectionStats( List<FeatureSelectionServiceSummaryTracker> stats );

    OpenFileHandles getOpenFileHandles();
  }

  private final StringResource strRes;
  private final StorageSystem storageSystem;
  private final Optional<BackupInfo> lastBackupInfo;
  private final ScanConfiguration configuration;
  private final Functions backupCalculatorFunctions;
  /**
   * These same instances go to classifyVolumeStatus. createMountPointRedirectionFunction returns
   * no redirect for any volume found in either of them.
   */
  private final Set<Volume> removedVolumes;
  private final Set<Volume> missingVolumes;
  private final ProgressTracker<BackupProgress> progressTracker;

  /**
   * Delegation only. lastBackupInfo and progressTracker come from construction, not from the
   * caller.
   */
  public void createPostScanCalculations(
      Iterable<Volume> volumes,
      int maxConcurrentMacOSXCalculations,
      Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> calculations,
      Map<Volume, VolumeMountsCalculation<BackupProgress, BackupResult>> estimations,
      BackupCalculatorUtils utils) throws CalculationExecutionException, InterruptedException {
    backupCalculatorFunctions.postCalculations(
            volumes,
            maxConcurrentMacOSXCalculations,
            calculations,
            estimations,
            lastBackupInfo,
            progressTracker,
            utils);
  }


  /**
   * No redirection for volumes that were removed or are missing.
   */
  Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(
      BackupSnapshotSet snapSet,
      Volume volume,
      TreePath mountPoint) {
    // A removed or missing volume gets an empty redirect, and neither the snapshot set nor
    // importRedirect is consulted.
    if (removedVolumes.contains(volume) || missingVolumes.contains(volume)) {
      return Optional.empty();
    }
    // The snapshot set builds the redirect for this volume and mount point using the configured
    // file redirect tracker. The result can itself be empty.
    Optional<Function<TreePath, TreePath>> f = snapSet.createMountPointRedirectionFunction(volume, mountPoint, configuration.getFileRedirectTracker());
    return backupCalculatorFunctions.importRedirect(f);
  }



  /**
   * Package-private. The sets are stored as the references given, so the caller, Functions and
   * this object all see the same instances.
   */
  CommonBackupCalculator(
      StringResource strRes,
      StorageSystem storageSystem,
      Optional<BackupInfo> lastBackupInfo,
      ScanConfiguration configuration,
      Functions backupCalculatorFunctions,
      Set<Volume> removedVolumes,
      Set<Volume> missingVolumes,
      ProgressTracker<BackupProgress> tracker) {
    super();
    this.strRes = strRes;
    this.storageSystem = storageSystem;
    this.lastBackupInfo = lastBackupInfo;
    this.configuration = configuration;
    this.backupCalculatorFunctions = backupCalculatorFunctions;
    this.removedVolumes = removedVolumes;
    this.missingVolumes = missingVolumes;
    this.progressTracker = tracker;
  }

  Map<Volume, List<MountPointInclusionRoots>> findVolumeMountPointRoots(
      SelectionSpec selectionSpec,
      Iterable<Volume> allVolumes) {
    // A new finder is built on each call from the string resources, the storage system's tree path
    // factory and the last backup info.
    VolumeMountPointInclusionRootsFinder finder = new BackupVolumeMountPointInclusionRootsFinder(strRes, storageSystem.getTreePathFactory(), lastBackupInfo);
    Map<Volume, List<MountPointInclusionRoots>> found = finder.find(selectionSpec, allVolumes);
    // Classification runs after finding, so it sees the complete root map. The same map is then
    // returned to the caller.
    backupCalculatorFunctions.classifyVolumeStatus(found, removedVolumes, missingVolumes);
    return found;
  }
}
