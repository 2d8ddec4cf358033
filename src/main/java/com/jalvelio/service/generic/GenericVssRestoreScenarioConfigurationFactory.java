/*
 * Builds the restore configuration for a generic-writer restore from an issue handler, the backup
 * being restored and its transfer model. GenericVssRestoreService calls it after placing the
 * chosen selection into that transfer model.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;

public interface GenericVssRestoreScenarioConfigurationFactory {
  VssRestoreScenarioConfiguration createRestoreConfiguration(IssueHandler issueHandler,
                                                             BackupInfo backupInfo,
                                                             GenericVssTransferModel transferModel);
}
