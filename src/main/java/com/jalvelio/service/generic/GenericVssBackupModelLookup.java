/*
 * Rebuilds a generic VSS transfer model from a backup. findModel returns empty when the backup's
 * VSS tree model is empty. Otherwise it passes that tree to the model IO's save method and wraps
 * the result.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.vss.model.VssTreeModel;

import java.io.IOException;
import java.util.Optional;

/**
 * Looks up the stored transfer model from a given backup
 */
public class GenericVssBackupModelLookup {

  private final GenericVssModelIO modelIO;

  public GenericVssBackupModelLookup(GenericVssModelIO modelIO) {
    this.modelIO = modelIO;
  }

  public Optional<GenericVssTransferModel> findModel(BackupInfo backupInfo) throws IOException {
    VssTreeModel model = backupInfo.getVssTreeModel();
    if (model.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(modelIO.save(model));
  }
}
