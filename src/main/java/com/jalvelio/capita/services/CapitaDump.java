/*
 * Holds the outcome of a Capita dump and tells the backup how to treat it. The file selection
 * customizer excludes each dump location from the secondary feature layer and adds the successful
 * dump entries to the primary layer. The offline customizer adds the failed entries to the primary
 * layer instead. The index customizer receives the locations and both backup dates, and close
 * deletes the files under every dump location. Equality and hashing use the entry sets, the
 * locations and the dates, but not the services.
 */
package com.jalvelio.capita.services;

import com.jalvelio.backup.BackupDate;
import com.jalvelio.capita.handlers.CapitaIndexCustomizer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.IndexCustomizer;
import com.jalvelio.common.SelectionModelCustomizer;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.dump.DumpEntry;
import com.jalvelio.common.dump.IncludeDumpEntryVisitor;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.disk.StorageSystem;
import com.jalvelio.dump.Dump;
import com.jalvelio.selection.Authority;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.Set;

public class CapitaDump implements Dump {

  /**
   * Entries whose dump succeeded; only these are added by the file selection customizer.
   */
  private final Set<DumpEntry> successfulDumpPaths;
  /**
   * Entries whose dump failed; only the offline selection customizer adds these.
   */
  private final Set<DumpEntry> failedDumpPaths;
  /**
   * Directories holding the dump output; they are excluded from the secondary layer and deleted on
   * close.
   */
  private final Set<TreePath> dumpLocations;
  private final BackupDate currentBackupDateInSeconds;
  private final Optional<BackupDate> lastBackupDateInSeconds;
  private final FileService fileService;
  private final StringResource strRes;
  private final StorageSystem storageSystem;

  /**
   * @param successfulDumpPaths       a set of {@link DumpEntry} containing successful dump entries
   * @param failedDumpPaths           a set of {@link DumpEntry} containing unsuccessful dump entries
   * @param dumpLocations             a set of {@link TreePath} containing dump locations
   * @param currentBackupDateInSeconds        the date of the dump
   * @param lastBackupDateInSeconds           an optional containing the date of the last dump.
   * @param fileService               the {@link FileService}
   * @param strRes                    the {@link StringResource}
   * @param storageSystem             the {@link StorageSystem}
   */
  CapitaDump (Set<DumpEntry> successfulDumpPaths, Set<DumpEntry> failedDumpPaths, Set<TreePath> dumpLocations,
      BackupDate currentBackupDateInSeconds, Optional<BackupDate> lastBackupDateInSeconds,
      FileService fileService, StringResource strRes, StorageSystem storageSystem) {
    this.successfulDumpPaths = successfulDumpPaths;
    this.failedDumpPaths = failedDumpPaths;
    this.dumpLocations = dumpLocations;
    this.currentBackupDateInSeconds = currentBackupDateInSeconds;
    this.lastBackupDateInSeconds = lastBackupDateInSeconds;
    this.fileService = fileService;
    this.strRes = strRes;
    this.storageSystem = storageSystem;
  }

  @Override
  public SelectionModelCustomizer getFileSelectionModelCustomizer () {
    // The returned lambda reads the sets when it runs, not when it is created, so later changes to
    // them are seen.
    return editor -> {
      dumpLocations.forEach (treePath -> {
        editor.getLayerEditor (Authority.SecondaryFeature)
            .excludeNode (treePath);
      });
      // Each successful entry accepts a visitor built on the primary feature layer's editor and
      // the storage system.
      IncludeDumpEntryVisitor visitor = new IncludeDumpEntryVisitor (storageSystem,
          editor.getLayerEditor (Authority.PrimaryFeature));
      successfulDumpPaths.forEach (entry -> entry.accept (visitor));

      return new FeatureFileSelections (FeatureType.CAPITA, editor);
    };
  }

  @Override
  public SelectionModelCustomizer getOfflineSelectionModelCustomizer () {
    return editor -> {
      IncludeDumpEntryVisitor visitor = new IncludeDumpEntryVisitor (storageSystem,
          editor.getLayerEditor (Authority.PrimaryFeature));
      failedDumpPaths.forEach (entry -> entry.accept (visitor));
      return new FeatureFileSelections (FeatureType.CAPITA, editor);
    };
  }

  @Override
  public IndexCustomizer getIndexCustomizer () {
    return new CapitaIndexCustomizer (dumpLocations, currentBackupDateInSeconds, lastBackupDateInSeconds);
  }

  @Override
  public String status (StringResource strRes) {
    return strRes.getString ("capita.dump.cleanup");
  }

  @Override
  public Optional<String> closeStatus (StringResource strRes) {
    // No extra message is reported after closing.
    return Optional.empty ();
  }

  @Override
  public void close () throws IOException {
    // Deletion cannot be cancelled because CancellationToken.DISABLED is passed. Each location's
    // tree path is joined with the platform separator to form the path to delete.
    dumpLocations.forEach (treePath -> {
      fileService.deleteFiles (Paths.get (treePath.getFullPath (File.separator)), strRes, CancellationToken.DISABLED);
    });
  }

  /**
   * Compares the two entry sets, the locations and both dates, treating two nulls as equal.
   * fileService, strRes and storageSystem are ignored, matching hashCode.
   */
  @Override
  public boolean equals (Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass () != o.getClass ()) {
      return false;
    }

    CapitaDump that = (CapitaDump) o;

    if (successfulDumpPaths != null ? !successfulDumpPaths.equals (that.successfulDumpPaths) :
        that.successfulDumpPaths != null) {
      return false;
    }
    if (failedDumpPaths != null ? !failedDumpPaths.equals (that.failedDumpPaths) : that.failedDumpPaths != null) {
      return false;
    }
    if (dumpLocations != null ? !dumpLocations.equals (that.dumpLocations) : that.dumpLocations != null) {
      return false;
    }
    if (currentBackupDateInSeconds != null ? !currentBackupDateInSeconds
        .equals (that.currentBackupDateInSeconds) : that.currentBackupDateInSeconds != null) {
      return false;
    }
    return lastBackupDateInSeconds != null ? lastBackupDateInSeconds.equals (that.lastBackupDateInSeconds) : that
        .lastBackupDateInSeconds == null;
  }

  @Override
  public int hashCode () {
    // Combines the same five fields that equals compares, multiplying by 31 at each step and using
    // 0 for a null field.
    int result = successfulDumpPaths != null ? successfulDumpPaths.hashCode () : 0;
    result = 31 * result + (failedDumpPaths != null ? failedDumpPaths.hashCode () : 0);
    result = 31 * result + (dumpLocations != null ? dumpLocations.hashCode () : 0);
    result = 31 * result + (currentBackupDateInSeconds != null ? currentBackupDateInSeconds.hashCode () : 0);
    result = 31 * result + (lastBackupDateInSeconds != null ? lastBackupDateInSeconds.hashCode () : 0);
    return result;
  }
}
