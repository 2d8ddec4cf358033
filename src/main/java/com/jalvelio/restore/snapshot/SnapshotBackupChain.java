/*
 * Groups a list of snapshot backups with the global area they share: the global path, the
 * threshold whose test selects the thumbprints served from there, and the functions that turn a
 * thumbprint into a file path under it. The backup list is stored and returned as given, without a
 * copy.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.snapshot.GlobalContainerFunctions;
import com.jalvelio.backup.snapshot.GlobalThreshold;
import com.jalvelio.common.Thumbprint;

import java.nio.file.Path;
import java.util.List;

class SnapshotBackupChain {

  private final GlobalContainerFunctions globalContainerFunctions;
  private final Path globalPath;
  private final GlobalThreshold globalThreshold;
  private final List<SnapshotBackup> backupList;

  SnapshotBackupChain(GlobalContainerFunctions globalContainerFunctions, Path globalPath, GlobalThreshold globalThreshold, List<SnapshotBackup> chain) {
    this.globalContainerFunctions = globalContainerFunctions;
    this.globalPath = globalPath;
    this.globalThreshold = globalThreshold;
    this.backupList = chain;
  }

  GlobalThreshold getGlobalThreshold() {
    return this.globalThreshold;
  }

  Path getGlobalItemPath(Thumbprint thumbprint) {
    return this.globalContainerFunctions.computeGlobalPath(this.globalPath, thumbprint);
  }

  List<SnapshotBackup> getBackupList() {
    return this.backupList;
  }
}
