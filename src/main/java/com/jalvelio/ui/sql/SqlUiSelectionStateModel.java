/*
 * Wraps a TreeUiSelectionStateModel, built with a new FiltersUiModel, and exposes rule lookups and
 * edits in terms of SQL tree nodes. Each node's rule is derived from its parent's rule: servers
 * use the root rule, while instances and databases use their parent node's getRule, which may in
 * turn compute and cache that parent's rule. Include, exclude, remove-rule and clear edits are
 * forwarded by the node's path.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.TreeUiSelectionStateModel;

/** Bridge class between the tree nodes and the standard tree UI model used by the Sql mode. */
class SqlUiSelectionStateModel {

    private final TreeUiSelectionStateModel stateModel;

    SqlUiSelectionStateModel(TreePath rootPath, IncludeAllStrategy includeAllStrategy) {
        stateModel = new TreeUiSelectionStateModel(new FiltersUiModel(), rootPath, includeAllStrategy);
    }

    /**
     * Replaces the editor that rules are read from; the backup service installs a new one on each
     * load, before the server nodes are built.
     */
    public void setEditor(BasicLayeredSelectionModelEditor editor) {
        stateModel.setEditor(editor);
    }

    public void reset() {
        stateModel.reset();
    }

    TreeUiRule getRootSelectionState() {
        return stateModel.getRootRule();
    }

    TreeUiRule getServerSelectionState(SqlUiServer server) {
        // Asks the wrapped model for the root rule again instead of reading the root node's cached
        // value.
        return stateModel.getNodeRule(getRootSelectionState(), server.getPath());
    }

    TreeUiRule getInstanceSelectionState(SqlUiInstance instance) {
        // getParent().getRule() may compute and cache the server's rule first if it has not been
        // read yet.
        return stateModel.getNodeRule(instance.getParent().getRule(), instance.getPath());
    }

    TreeUiRule getDatabaseSelectionState(SqlUiDatabase database) {
        return stateModel.getNodeRule(database.getParent().getRule(), database.getPath());
    }

    public void include(SqlUiTreeEntry entry) {
        stateModel.includeNode(entry.getPath());
    }

    public void exclude(SqlUiTreeEntry entry) {
        stateModel.excludeNode(entry.getPath());
    }

    void removeRule(SqlUiTreeEntry entry) {
        stateModel.removeNodeRule(entry.getPath());
    }

    public void clear(SqlUiTreeEntry entry) {
        stateModel.clearNode(entry.getPath());
    }

}
