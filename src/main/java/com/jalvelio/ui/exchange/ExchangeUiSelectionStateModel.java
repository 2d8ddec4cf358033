/*
 * Maps Exchange tree entries onto the generic TreeUiSelectionStateModel by their tree paths, using
 * a new FiltersUiModel and the given root path and include-all strategy. The entries call it to
 * read their rules and to include, exclude, remove or clear selection at their own path.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.TreeUiSelectionStateModel;

class ExchangeUiSelectionStateModel {

  private final TreeUiSelectionStateModel stateModel;

  ExchangeUiSelectionStateModel(TreePath rootPath, IncludeAllStrategy includeAllStrategy) {
    this.stateModel =
        new TreeUiSelectionStateModel(new FiltersUiModel(), rootPath, includeAllStrategy);
  }

  public void setEditor(BasicLayeredSelectionModelEditor editor) {
    stateModel.setEditor(editor);
  }

  public void reset() {
    stateModel.reset();
  }

  TreeUiRule getRootSelectionState() {
    return stateModel.getRootRule();
  }

  TreeUiRule getServerSelectionState(ExchangeUiServer server) {
    return stateModel.getNodeRule(server.getPath());
  }

  TreeUiRule getMailboxDatabaseSelectionState(
      ExchangeUiMailboxDatabase database) {
    // Unlike the server lookup, which uses only a path, the database rule is computed with the
    // parent entry's rule as an input. Calling getRule on the parent may compute and cache that
    // rule first, and a database without a parent cannot be resolved here.
    return stateModel.getNodeRule(database.getParent().getRule(), database.getPath());
  }

  /**
   * Edits address entries only by path. Rules already cached on the entries are not reset by these
   * methods.
   */
  public void include(ExchangeUiTreeEntry entry) {
    stateModel.includeNode(entry.getPath());
  }

  public void exclude(ExchangeUiTreeEntry entry) {
    stateModel.excludeNode(entry.getPath());
  }

  public void removeRule(ExchangeUiTreeEntry entry) {
    stateModel.removeNodeRule(entry.getPath());
  }

  public void clear(ExchangeUiTreeEntry entry) {
    stateModel.clearNode(entry.getPath());
  }
}
