/*
 * Hook for adding execution scripts to a snapshot set. DISABLED returns an identity decorator that
 * hands back the same set unchanged.
 */
package com.jalvelio.backup.calculator;

import com.talrotro.volsnap.SnapshotSet;

public interface BackupSetScriptDecorator<SNAPSHOT_SET extends SnapshotSet> {

  SNAPSHOT_SET addExecutionScripts(SNAPSHOT_SET snapSet);

  public static <SNAPSHOT_SET extends SnapshotSet> BackupSetScriptDecorator<SNAPSHOT_SET> DISABLED() {
    return s -> s;
  }

}
