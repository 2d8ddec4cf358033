/*
 * Holds what the restore setup UI binds to: the backup being restored, the file selection, the
 * location parameter and whether a metered connection was detected when loading. The fields are
 * fixed at construction. The location parameter is the service's own shared instance, so changes
 * made to it through the model are the ones a later save writes.
 */
package com.jalvelio.ui.restore.setup;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.selection.basic.BasicSelectionModel;

class RestoreSetupModel {
   private final BackupInfo backupInfo;
   private final BasicSelectionModel selectionModel;
   private final LocationParameter locationParameter;

   private final boolean meteredConnection;

   RestoreSetupModel(BackupInfo backupInfo, BasicSelectionModel selectionModel, LocationParameter locationParameter, boolean meteredConnection) {
      this.backupInfo = backupInfo;
      this.selectionModel = selectionModel;
      this.locationParameter = locationParameter;
      this.meteredConnection = meteredConnection;
   }

   public BackupInfo getBackupInfo() {
      return backupInfo;
   }

   public BasicSelectionModel getSelectionModel() {
      return selectionModel;
   }

   LocationParameter getLocationParameter() {
      return locationParameter;
   }

   public boolean isMeteredConnection() {
      return meteredConnection;
   }
}
