/*
 * Drives the SQL tree view in restore mode. reset asks SqlUiServerRestoreService for a model built
 * from a backup and pushes it to the view. Include, exclude, remove, clear and the offline-mode
 * setter all pass through doCommand, which drops them while the model is read-only. setView must
 * be called before reset, and reset before loadModel or any edit, because those read fields that
 * start out null. Forgetting entries is not supported here.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SqlUiServerRestoreController implements SqlUiServerController {

  private final SqlUiServerRestoreService service;
  private SqlUiView view;
  private SqlUiModel model;
  /**
   * The root last built by reset, kept so that loadModel can show it again.
   */
  private SqlUiRoot backupModel;

  @Autowired
  public SqlUiServerRestoreController(SqlUiServerRestoreService service) {
    this.service = service;
  }

  @Override
  public void setView(SqlUiView view) {
    this.view = view;
  }

  @Override
  public void init(SqlUiRoot model) {
    this.model = model;
  }

  /**
   * A refresh re-sends the model from the last reset rather than rebuilding it from the backup.
   */
  @Override
  public void loadModel() {
    view.setModel(backupModel);
  }

  @Override
  public boolean isForgetSupported() {
    return false;
  }

  @Override
  public boolean mayForget(SqlUiTreeEntry entry) {
    return false;
  }

  @Override
  public void forget(SqlUiTreeEntry entry) {
    throw new UnsupportedOperationException();
  }

  public void reset(BackupInfo backupInfo, BackupInfoExtended dataModel) {
    Preconditions.checkNotNull(dataModel, "dataModel");
    Preconditions.checkNotNull(view, "view");
    backupModel = service.getBackupModel(backupInfo, dataModel);
    // model is also assigned by init, which view.setModel calls next, so both fields end up
    // holding the same root.
    model = backupModel;
    view.setModel(backupModel);
  }

  @Override
  public void include(SqlUiTreeEntry entry) {
    doCommand(entry::include);
  }

  @Override
  public void exclude(SqlUiTreeEntry entry) {
    doCommand(entry::exclude);
  }

  @Override
  public void remove(SqlUiTreeEntry entry) {
    doCommand(entry::remove);
  }

  @Override
  public void clear(SqlUiTreeEntry entry) {
    doCommand(entry::clear);
  }

  /**
   * In this controller, applying options only hides the view's warning strip.
   */
  @Override
  public void updateOptions() {
    view.showWarning(false);
  }

  public BasicSelectionModel getSelectionModel() {
    return service.getSelectionModel();
  }

  /**
   * The service checks its current selection editor against the servers of the model last passed
   * to init or reset.
   */
  boolean anyRestorableDatabaseSelected() {
    return service.anyRestorableDatabaseSelected(model.getServers());
  }

  /**
   * Every edit goes through this gate. The restore service marks a model read-only when the backup
   * says so, or whenever the backup has no SQL data.
   */
  public void doCommand(Runnable command) {
    if (model.isReadOnly()) {
      return;
    }
    command.run();
  }

  @Override
  public void showContextMenu(int x, int y, SqlUiTreeEntry entry) {
    // In read-only mode no context menu opens at all, so no menu actions can be reached.
    if (model.isReadOnly()) {
      return;
    }
    view.showContextMenu(x, y, entry);
  }

  @Override
  public VssUiOfflineModeProperty.Settable toSettableOfflineModeProperty(
      VssUiOfflineModeProperty.ToSettable property) {
    // The property's setter is wrapped in doCommand, so offline-mode changes are also ignored when
    // read-only.
    return property.toSettable(this::doCommand);
  }

}
