/*
 * Builds the Exchange restore tree from a backup's data model, keeping only mailbox databases that
 * the backup's selection fully includes. getBackupModel creates a new layered selection editor and
 * state model, filters servers through getRestorableServers and getRestorableDatabases, and wraps
 * the at most one surviving server in an ExchangeUiRoot. The editor is kept in a field so that
 * getSelectionModel and anyRestorableDatabaseSelected can later build the user's current selection
 * from it. Both therefore depend on getBackupModel having run first, and each later call to
 * getBackupModel replaces the editor they read.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.dto.exchange.ExchangeMailboxDatabase;
import com.jalvelio.dto.exchange.ExchangeServer;
import com.jalvelio.dto.exchange.ExchangeTransferModel;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.dto.web.BackupInfoExtended;
import com.jalvelio.selection.InclusionResult;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ExchangeUiRestoreService {
  private final TreePathFactory treePathFactory;
  private final ExchangeUiModelIO exchangeUiModelIO;
  private final ExchangeUiImages exchangeUiImages;
  private final ExchangeTreePathUtil treePathUtil;

  /**
   * Holds the editor from the most recent successful getBackupModel call and stays null before
   * that, so getSelectionModel needs getBackupModel to have completed at least once.
   */
  private BasicLayeredSelectionModelEditor editor;

  @Autowired
  ExchangeUiRestoreService(
      TreePathFactory treePathFactory,
      ExchangeUiModelIO exchangeUiModelIO,
      ExchangeUiImages exchangeUiImages,
      ExchangeTreePathUtil treePathUtil) {
    this.treePathFactory = treePathFactory;
    this.exchangeUiModelIO = exchangeUiModelIO;
    this.exchangeUiImages = exchangeUiImages;
    this.treePathUtil = treePathUtil;
  }

  public ExchangeUiRoot getBackupModel(
      BackupInfo backupInfo, BackupInfoExtended dataModel) {

    TreePath emptyPath = treePathFactory.create(new String[0]);

    // The new editor goes into the field only after server loading returns. If loading throws,
    // through checkState or the table-restore exception, the previously stored editor remains in
    // use.
    BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

    ExchangeUiSelectionStateModel stateModel =
        new ExchangeUiSelectionStateModel(emptyPath, IncludeAllStrategy.clearOnlyStrategy);

    stateModel.setEditor(editor);

    Optional<ExchangeUiServer> server =
        getExchangeUiServer(stateModel, dataModel, backupInfo.isReadOnly());

    this.editor = editor;

    return new ExchangeUiRoot(stateModel, exchangeUiImages, server, backupInfo.isReadOnly());
  }

  private Optional<ExchangeUiServer> getExchangeUiServer(
      ExchangeUiSelectionStateModel stateModel,
      BackupInfoExtended dataModel,
      boolean readOnly) {

    // A backup without Exchange data yields a root with no server, and ExchangeUiRoot then reports
    // itself as a leaf.
    if (!dataModel.getExchange().isPresent()) {
      return Optional.empty();
    }

    ExchangeTransferModel transferModel = dataModel.getExchange().get();

    Iterable<ExchangeServer> servers = transferModel.getServers();

    // This selection describes what the backup contains, not what the user picks. It decides which
    // databases count as restorable.
    BasicSelectionModel restorableSelection =
        exchangeUiModelIO.getBasicSelectionModel(transferModel);

    List<ExchangeUiServer> restorableServers =
        exchangeUiModelIO.loadSortedServers(
            stateModel, getRestorableServers(servers, restorableSelection), readOnly);

    // Servers with no restorable database were already dropped, so this throws
    // IllegalStateException only when two or more servers each keep at least one database.
    Preconditions.checkState(restorableServers.size() <= 1, "multiple exchange servers unsupported");

    // The list holds zero or one element here, so findAny returns that element or empty.
    return restorableServers.stream().findAny();
  }

  private List<ExchangeServer> getRestorableServers(
      Iterable<ExchangeServer> exchangeServers, BasicSelectionModel restorableSelection) {
    List<ExchangeServer> servers = Lists.newArrayList();

    for (ExchangeServer server : exchangeServers) {

      List<ExchangeMailboxDatabase> databases =
          getRestorableDatabases(server, restorableSelection);

      if (databases.isEmpty()) {
        continue;
      }

      // A new server object carries just the filtered databases plus the original name and error,
      // instead of changing the server taken from the transfer model.
      servers.add(new ExchangeServer(server.getName(), databases, server.getError()));
    }

    return servers;
  }

  private List<ExchangeMailboxDatabase> getRestorableDatabases(
      ExchangeServer server, BasicSelectionModel restorableSelection) {
    List<ExchangeMailboxDatabase> databases = Lists.newArrayList();

    for (ExchangeMailboxDatabase database : server.getMailboxDatabases()) {

      TreePath path =
          treePathUtil.getExchangeMailboxDatabasePath(
              server.getName(), database.getId());

      // Each database is looked up by the tree path built from its server name and database id. A
      // single partial (Maybe) result aborts building the whole model rather than skipping that
      // one database.
      switch (restorableSelection.isIncluded(new SelectionNode(path))) {
        case Yes:
          databases.add(database);
          break;
        case Maybe:
          // restoring databases on the table level is not allowed
          throw new UnsupportedOperationException(
              "table restore for exchange database not supported");
        default:
          // ignore databases whose contents has not been backed up
          continue;
      }
    }

    return databases;
  }

  /**
   * Reads the user's current selection, not the backup selection. It returns true at the first
   * database without an error whose result is exactly Yes, so a server whose databases are only
   * partly included (Maybe) gives false.
   */
  boolean anyRestorableDatabaseSelected(ExchangeUiServer server) {
    BasicSelectionModel selectionModel = getSelectionModel();

    for (ExchangeUiMailboxDatabase database : server.getChildren()) {
      if (database.getError().isPresent()) {
        // ignore databases with errors
        continue;
      }

      if (selectionModel.isIncluded(new SelectionNode(database.getPath())) == InclusionResult.Yes) {
        return true;
      }
    }

    return false;
  }

  /**
   * Builds from the editor's current state on every call, so the result reflects edits made after
   * getBackupModel.
   */
  public BasicSelectionModel getSelectionModel() {
    return editor.build();
  }
}
