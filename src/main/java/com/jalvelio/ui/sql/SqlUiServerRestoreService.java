/*
 * Builds the SQL tree model used to restore from a backup. getBackupModel creates a fresh
 * selection editor and state model, filters the backup's SQL transfer data down to instances that
 * hold databases, and lets SqlUiModelIO turn the result into sorted UI servers under an empty root
 * path. The editor from the latest getBackupModel call is kept in a field, so getSelectionModel
 * and anyRestorableDatabaseSelected read the selection of the most recently built model. A backup
 * without SQL data yields an empty, read-only root.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.sql.SqlDatabase;
import com.jalvelio.dto.sql.SqlInstance;
import com.jalvelio.dto.sql.SqlServer;
import com.jalvelio.dto.sql.SqlTransferModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SqlUiServerRestoreService {

  private final TreePathFactory treePathFactory;
  private final SqlUiModelIO sqlUiModelIO;
  private final SqlUiImages sqlUiImages;
  /**
   * This field is replaced on each getBackupModel call. Before the first call, it is an editor
   * with no selections.
   */
  private BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

  @Autowired
  SqlUiServerRestoreService(
      TreePathFactory treePathFactory,
      SqlUiModelIO sqlUiModelIO,
      SqlUiImages sqlUiImages) {
    this.treePathFactory = treePathFactory;
    this.sqlUiModelIO = sqlUiModelIO;
    this.sqlUiImages = sqlUiImages;
  }

  SqlUiRoot getBackupModel(BackupInfo backupInfo, BackupInfoExtended dataModel) {
    TreePath emptyPath = treePathFactory.create();
    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
    // The root path is empty, and the clear-only include-all strategy is passed to the state
    // model.
    SqlUiSelectionStateModel stateModel =
        new SqlUiSelectionStateModel(emptyPath, IncludeAllStrategy.clearOnlyStrategy);
    // The editor is stored before the tree is built, so that later selection queries refer to this
    // model's editor.
    this.editor = editor;
    if (dataModel.getSql().isPresent()) {
      List<SqlUiServer> restorableServers = getServers(dataModel, emptyPath, editor, stateModel);
      return new SqlUiRoot(stateModel, sqlUiImages, restorableServers, backupInfo.isReadOnly());
    } else {
      // With no SQL data the root is empty and forced read-only, whatever backupInfo says.
      return new SqlUiRoot(stateModel, sqlUiImages, Collections.emptyList(), true);
    }
  }

  private List<SqlUiServer> getServers(
      BackupInfoExtended dataModel,
      TreePath emptyPath,
      BasicLayeredSelectionModelEditor editor,
      SqlUiSelectionStateModel stateModel) {
    SqlTransferModel transferModel = dataModel.getSql().get();
    // The editor is attached to the state model before SqlUiModelIO builds UI entries from that
    // state model.
    stateModel.setEditor(editor);
    List<SqlServer> servers = loadRestorableServers(transferModel.getServers());
    return sqlUiModelIO.loadSortedServers(emptyPath, stateModel, servers);
  }

  /**
   * Each call builds a new selection model from the editor's current state.
   */
  public BasicSelectionModel getSelectionModel() {
    return editor.build();
  }

  /**
   * Takes one selection snapshot, then walks server, instance and database in turn. Databases that
   * report an error are skipped, and the first database whose path is included returns true. For
   * example, if the only included database has an error, the result is false.
   */
  boolean anyRestorableDatabaseSelected(List<SqlUiServer> servers) {
    BasicSelectionModel selectionModel = getSelectionModel();
    for (SqlUiServer server : servers) {
      for (SqlUiInstance instance : server.getChildren()) {
        for (SqlUiDatabase database : instance.getChildren()) {
          if (database.getError().isPresent()) {
            continue;
          }
          // Only InclusionResult.Yes counts. Any other result leaves the database treated as
          // unselected.
          if (selectionModel.isIncluded(new SelectionNode(database.getPath()))
              == InclusionResult.Yes) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * A server is copied only if at least one of its instances survives filtering. Servers whose
   * instances all drop out are left out, so the tree shows no empty servers.
   */
  private List<SqlServer> loadRestorableServers(
      Iterable<SqlServer> servers) {
    List<SqlServer> includedServers = Lists.newArrayList();
    servers.forEach(
        server -> {
          List<SqlInstance> restorableInstances = getRestorableInstances(server,
              server.getInstances());
          if (!restorableInstances.isEmpty()) {
            SqlServer includedServer = new SqlServer(
                server.getName(),
                restorableInstances);
            includedServers.add(includedServer);
          }
        });
    return includedServers;
  }

  /**
   * Every database of an instance is kept. Only instances with no databases at all are dropped. A
   * surviving instance is copied with its name, error and database list.
   */
  private List<SqlInstance> getRestorableInstances(SqlServer server,
      List<SqlInstance> instances) {
    List<SqlInstance> includedInstances = Lists.newArrayList();
    instances.forEach(instance -> {
      List<SqlDatabase> restorableDatabases = instance.getDatabases()
          .stream()
          .collect(Collectors.toList());

      if (!restorableDatabases.isEmpty()) {
        SqlInstance includedInstance = new SqlInstance(
            instance.getName(),
            instance.getError(),
            restorableDatabases);
        includedInstances.add(includedInstance);
      }
    });
    return includedInstances;
  }

}
