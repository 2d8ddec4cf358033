/*
 * Restore-scenario configuration for generic writers, built from a transfer model that holds the
 * chosen selection and from the backup's recorded writer tree. configure must run before
 * getSelectedWriterClassIds. It loads the selection, attaches the backup's tree, filters to the
 * selection, and records the writer class ids. It then applies the error calculation and
 * filterErrors, and includes the remaining component paths in both editors passed in. The offline
 * detector and every message and issue resolver are the empty variants.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.selection.LayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.restore.VssRestoreScenarioConfiguration;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

public class GenericVssRestoreScenarioConfiguration implements VssRestoreScenarioConfiguration {
  private final GenericVssErrorStateCalculator errorStateCalculator;
  private final GenericVssModelIO modelIO;
  private final GenericVssTransferModel transferModel;
  private final BackupInfo backupInfo;
  /**
   * Stays null until configure reaches its assignment; getSelectedWriterClassIds relies on that
   * null to detect an unconfigured instance.
   */
  private Set<UUID> selectedClassIds;

  public GenericVssRestoreScenarioConfiguration(GenericVssErrorStateCalculator errorStateCalculator,
                                                GenericVssModelIO modelIO,
                                                GenericVssTransferModel transferModel,
                                                BackupInfo backupInfo) {
    this.errorStateCalculator = errorStateCalculator;
    this.modelIO = modelIO;
    this.transferModel = transferModel;
    this.backupInfo = backupInfo;
  }

  @Override
  public void configure(IssueHandler issueHandler,
                        BasicLayeredSelectionModelEditor vssSelectionModelEditor,
                        LayeredSelectionModelEditor vssDisabledLastModifiedOptimizationEditor)
      throws IOException {
    // load returns the selection paired with an empty tree, so the backup's tree model is attached
    // before filterSelected runs on it.
    GenericVssModel inputModel = modelIO.load(transferModel)
                                   .treeModel(backupInfo.getVssTreeModel())
                                   .filterSelected();
    // The ids are taken before the error calculation and filterErrors, so they reflect the
    // selected model rather than the error-filtered one.
    selectedClassIds = inputModel.getTreeModel().getWriterClassIds();
    // The error state is calculated against the backup's tree model, the same one attached to the
    // input model above.
    GenericVssModel domainModel = errorStateCalculator.calculate(inputModel, backupInfo.getVssTreeModel())
                                                      .filterErrors();
    // The converter includes each component path of the error-filtered model in both editors under
    // the PrimaryFeature authority.
    GenericVssSelectionToVssSelection converter = new GenericVssSelectionToVssSelection(domainModel);
    converter.configure(vssSelectionModelEditor, vssDisabledLastModifiedOptimizationEditor);
  }

  @Override
  public Set<UUID> getSelectedWriterClassIds() {
    // Throws IllegalStateException if configure has not run, or if it threw before assigning the
    // ids.
    Preconditions.checkState(selectedClassIds != null, "generic vss restore scenario not yet configured");
    return selectedClassIds;
  }

  @Override
  public VssOfflineEntityDetector getOfflineEntityDetector() {
    return VssOfflineEntityDetector.EMPTY;
  }

  @Override
  public VssComponentMessageResolver getComponentAddedMessageResolver() {
    return VssComponentMessageResolver.empty();
  }

  @Override
  public VssSubcomponentMessageResolver getSubcomponentAddedMessageResolver() {
    return VssSubcomponentMessageResolver.empty();
  }

  @Override
  public VssComponentMessageResolver getComponentSuccessMessageResolver() {
    return VssComponentMessageResolver.empty();
  }

  @Override
  public VssComponentIssueResolver getComponentFailedMessageResolver() {
    return VssComponentIssueResolver.empty();
  }

  @Override
  public VssComponentIssueResolver getComponentNoneMessageResolver() {
    return VssComponentIssueResolver.empty();
  }
}
