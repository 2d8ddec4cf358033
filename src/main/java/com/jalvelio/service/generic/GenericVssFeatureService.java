/*
 * Implements the generic VSS feature on top of a single GenericVssModelEditor. Node include,
 * exclude, remove and clear calls edit that editor, and each getModel call updates it with a VSS
 * tree before building. getTransferModel builds against the toolkit's current tree and serializes
 * the result. loadFromBackup looks up a transfer model, loads it, binds it to the backup's tree,
 * runs the error state calculator and serializes it again. Filtered node edits, whole-model clear
 * and every item operation are rejected with exceptions.
 */
package com.jalvelio.service.generic;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.vss.generic.GenericVssTransferModel;
import com.jalvelio.vss.model.VssTreeModel;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Optional;
import java.util.OptionalLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to manage Generic VSS.
 */
public class GenericVssFeatureService implements GenericVssFeature {
  private static final Logger LOGGER = LoggerFactory.getLogger(GenericVssFeatureService.class);

  private final GenericVssToolkit vssToolkit;
  private final GenericVssModelEditor modelEditor;
  private final GenericVssModelIO modelIO;
  private final GenericVssBackupModelLookup backupModelLookup;
  private final GenericVssErrorStateCalculator errorStateCalculator;

  public GenericVssFeatureService(
      GenericVssToolkit vssToolkit,
      GenericVssModelEditor modelEditor,
      GenericVssModelIO modelIO,
      GenericVssBackupModelLookup backupModelLookup,
      GenericVssErrorStateCalculator errorStateCalculator
  ) {
    this.vssToolkit = vssToolkit;
    this.modelEditor = modelEditor;
    this.modelIO = modelIO;
    this.backupModelLookup = backupModelLookup;
    this.errorStateCalculator = errorStateCalculator;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isSupported() {
    return vssToolkit.isSupported();
  }

  @Override
  public boolean isEnabled() {
    // Enabled means the editor currently holds a selection. It does not depend on isSupported.
    return modelEditor.hasSelection();
  }

  public GenericVssModel getModel() {
    // The editor is refreshed with the toolkit's live VSS tree before building, so the built model
    // reflects the current writers.
    modelEditor.update(vssToolkit.getVssTreeModel());
    return modelEditor.build();
  }

  @Override
  public GenericVssModel getModel(VssTreeModel vssTreeModel) {
    // Calling this with a given tree changes the shared editor's tree as well, which affects later
    // builds until the editor is updated again.
    modelEditor.update(vssTreeModel);
    return modelEditor.build();
  }

  @Override
  public GenericVssTransferModel getTransferModel() {
    return modelIO.save(getModel());
  }

  private Optional<GenericVssTransferModel> load(
      Optional<GenericVssTransferModel> transferModel, VssTreeModel backupTreeModel
  ) {
    // An empty lookup result passes through as empty without touching the model IO.
    if (!transferModel.isPresent()) {
      return Optional.empty();
    }
    // The loaded selection is kept, but its tree is replaced with the backup's tree before the
    // error state is calculated.
    GenericVssModel inputModel = modelIO.load(transferModel.get()).treeModel(backupTreeModel);
    GenericVssModel outputModel = errorStateCalculator.calculate(inputModel, backupTreeModel);
    return Optional.of(modelIO.save(outputModel));
  }

  @Override
  public Optional<GenericVssTransferModel> loadFromBackup(BackupInfo backupInfo)
      throws IOException {
    return load(backupModelLookup.findModel(backupInfo), backupInfo.getVssTreeModel());
  }

  @Override
  public void includeNode(TreePath path, OptionalLong filterId) {
    // The checkState runs before logging or editing, so a present filter id causes an
    // IllegalStateException and leaves the editor unchanged.
    Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
    LOGGER.debug("generic vss inclusion: {}", path);
    modelEditor.include(path);
  }

  @Override
  public void removeNode(TreePath path, OptionalLong filterId) {
    Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
    LOGGER.debug("generic vss removal: {}", path);
    modelEditor.remove(path);
  }

  @Override
  public void excludeNode(TreePath path, OptionalLong filterId) {
    Preconditions.checkState(!filterId.isPresent(), "filters unsupported");
    LOGGER.debug("generic vss exclude: {}", path);
    modelEditor.exclude(path);
  }

  @Override
  public void clearNode(TreePath path) {
    // Unlike the other node edits, clear takes no filter id and performs no check.
    LOGGER.debug("generic vss clear: {}", path);
    modelEditor.clear(path);
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public void includeItem(TreePath treePath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void removeItem(TreePath treePath) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void excludeItem(TreePath treePath) {
    throw new UnsupportedOperationException();
  }
}
