/*
 * Drives the Hyper-V selection tree in restore mode. It starts with the empty read-only model, so
 * every editing command is ignored until init or reset supplies a real root. reset asks the
 * restore service for a model built from a backup and hands it to the view. Edits on entries go
 * through doCommand, which drops them while the model is read-only, and forgetting entries is not
 * offered.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.google.common.base.Preconditions;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HyperVUiRestoreController implements HyperVUiController {

  private final HyperVUiRestoreService service;
  /**
   * Starts as the empty model, so isReadOnly and anyRestorableComponentsSelected work before any
   * backup is loaded.
   */
  private HyperVUiModel model = HyperVUiModel.empty();
  /**
   * Null until setView is called; reset checks it, while loadModel and updateOptions use it
   * without a check.
   */
  private HyperVUiView view;

  @Autowired
  public HyperVUiRestoreController(HyperVUiRestoreService service) {
    this.service = service;
  }

  @Override
  public void setView(HyperVUiView view) {
    this.view = view;
  }

  @Override
  public void init(HyperVUiRoot model) {
    this.model = model;
  }

  @Override
  public void loadModel() {
    // The cast requires init or reset to have run first; with the initial empty model it throws
    // ClassCastException.
    view.setModel((HyperVUiRoot) model);
  }

  /**
   * backupInfo is passed on unchecked, while dataModel and the view must be non-null.
   */
  public void reset(BackupInfo backupInfo, BackupInfoExtended dataModel) {
    Preconditions.checkNotNull(dataModel, "dataModel");
    Preconditions.checkNotNull(view, "view");

    HyperVUiRoot root = service.getBackupModel(backupInfo, dataModel);
    this.model = root;
    view.setModel(root);
  }

  /**
   * Returning false keeps the popup menu from adding the forget item, so the menu never reaches
   * forget below.
   */
  @Override
  public boolean isForgetSupported() {
    return false;
  }

  @Override
  public boolean mayForget(HyperVUiTreeEntry entry) {
    return false;
  }

  @Override
  public void include(HyperVUiTreeEntry entry) {
    doCommand(entry::include);
  }

  @Override
  public void exclude(HyperVUiTreeEntry entry) {
    doCommand(entry::exclude);
  }

  @Override
  public void remove(HyperVUiTreeEntry entry) {
    doCommand(entry::remove);
  }

  @Override
  public void clear(HyperVUiTreeEntry entry) {
    doCommand(entry::clear);
  }

  @Override
  public void forget(HyperVUiTreeEntry entry) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void updateOptions() {
    // never shown
    view.showWarning(false);
  }

  public BasicSelectionModel getSelectionModel() {
    return service.getSelectionModel();
  }

  /**
   * False when no server is loaded, including before any reset.
   */
  public boolean anyRestorableComponentsSelected() {
    Optional<HyperVUiServer> server = model.getServer();
    return server.isPresent() && service.anyRestorableComponentsSelected(server.get());
  }

  private boolean isReadOnly() {
    return model.isReadOnly();
  }

  @Override
  public void showContextMenu(int x, int y, HyperVUiTreeEntry entry) {
    if (isReadOnly()) {
      return;
    }
    view.showContextMenu(x, y, entry);
  }

  private void doCommand(Runnable command) {
    if (isReadOnly()) {
      return;
    }
    command.run();
  }

  /**
   * Offline-mode changes also run through doCommand, so they are ignored on a read-only model.
   */
  @Override
  public VssUiOfflineModeProperty.Settable toSettableOfflineModeProperty(VssUiOfflineModeProperty.ToSettable property) {
    return property.toSettable(this::doCommand);
  }
}
