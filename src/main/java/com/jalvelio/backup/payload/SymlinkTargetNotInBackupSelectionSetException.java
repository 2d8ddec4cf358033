/*
 * Exception whose message is formatted from a resource key, with the symlink name as argument 0
 * and the target name as argument 1.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.common.StringResource;

public class SymlinkTargetNotInBackupSelectionSetException  extends Exception {

  public SymlinkTargetNotInBackupSelectionSetException(StringResource stringResource, String targetFileName, String symlinkFileName) {
    super(stringResource.format("backup.payload.symlink.0.target.1.not.selected", new Object[]{symlinkFileName, targetFileName}));
  }

}
