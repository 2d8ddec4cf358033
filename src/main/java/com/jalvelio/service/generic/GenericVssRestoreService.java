/*
 * Restore service for generic writers. It finds a backup's stored transfer model through the
 * lookup, and once a selection is chosen it builds the scenario configuration through the factory.
 * Its display name uses the same string resource key as the generic backup service.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.selection.schema.SelectionModel;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.service.restore.VssRestoreService;

import java.io.IOException;
import java.util.Optional;

public class GenericVssRestoreService implements VssRestoreService<GenericVssTransferModel> {
  private final StringResource strRes;
  private final GenericVssBackupModelLookup backupModelLookup;
  private final GenericVssRestoreScenarioConfigurationFactory
    scenarioConfigurationFactory;

  GenericVssRestoreService(StringResource strRes,
                           GenericVssBackupModelLookup backupModelLookup,
                           GenericVssRestoreScenarioConfigurationFactory
                             scenarioConfigurationFactory) {
    this.strRes = strRes;
    this.backupModelLookup = backupModelLookup;
    this.scenarioConfigurationFactory = scenarioConfigurationFactory;
  }

  @Override
  public String getName() {
    return strRes.getString("ui.vss.writers");
  }

  @Override
  public Optional<GenericVssTransferModel> findTransferModel(BackupInfo backupInfo)
    throws IOException {
    // Returns whatever the lookup finds for this backup; an empty Optional passes through
    // unchanged.
    return backupModelLookup.findModel(backupInfo);
  }

  @Override
  public VssRestoreScenarioConfiguration createRestoreConfiguration(
    GenericVssTransferModel transferModel,
    SelectionModel selectionModel,
    BackupInfo backupInfo,
    IssueHandler issueHandler) {
    // The passed transfer model is changed in place, so the chosen selection replaces the one it
    // held. The factory receives this same object, so the new selection is what the configuration
    // later loads.
    transferModel.setSelectionModel(selectionModel);

    return scenarioConfigurationFactory.createRestoreConfiguration(issueHandler, backupInfo, transferModel);
  }
}
