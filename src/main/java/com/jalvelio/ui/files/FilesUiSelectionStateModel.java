/*
 * Adapts the files view's nodes, items and containers to one shared TreeUiSelectionStateModel by
 * turning each into a tree path, a parent rule or a selection item and forwarding the call. Reads
 * resolve a rule for a node or item from the parent's already resolved rule, so a parent's state
 * flows down to its children. Writes add, remove or clear include and exclude rules, optionally
 * narrowed by an ItemNameFilter. The editor set here is the one the delegate works on.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.ItemNameFilter;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.jalvelio.ui.model.TreeUiFilterState;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.TreeUiSelectionStateModel;
import com.jalvelio.ui.tt.TreeTableUiContainer;
import com.jalvelio.ui.tt.TreeTableUiSelectionStateModel;
import com.jalvelio.ui.tt.TreeTableUiTableEntry;

import java.util.List;

class FilesUiSelectionStateModel implements TreeTableUiSelectionStateModel {
    /**
     * Holds all selection state; every method here forwards to it, so two instances built with the
     * same arguments still keep separate rules.
     */
    final TreeUiSelectionStateModel stateModel;

    FilesUiSelectionStateModel(FiltersUiModel filtersUiModel,
                               TreePath rootPath,
                               IncludeAllStrategy includeAllStrategy) {
        stateModel = new TreeUiSelectionStateModel(filtersUiModel, rootPath, includeAllStrategy);
    }

    @Override
    public BasicLayeredSelectionModelEditor getEditor() {
        return stateModel.getEditor();
    }

    @Override
    public void setEditor(BasicLayeredSelectionModelEditor editor) {
        stateModel.setEditor(editor);
    }

    @Override
    public void reset() {
        stateModel.reset();
    }

    @Override
    public TreeUiRule getContainerSelectionState(TreeTableUiContainer container) {
        return stateModel.getNodeRule(container.getPath());
    }

    /**
     * A node with a parent is evaluated against the parent's rule, so an inherited include or
     * exclude applies. A top-level node has no rule to inherit and is resolved from its path
     * alone.
     */
    TreeUiRule getNodeSelectionState(FilesUiNode node) {
        if (node.getParent() != null) {
            return stateModel.getNodeRule(node.getParent().getRule(), node.getPath());
        } else {
            return stateModel.getNodeRule(node.getPath());
        }
    }

    /**
     * Items are always resolved against their parent's rule, so the item must have a parent; a
     * null parent fails with a NullPointerException.
     */
    TreeUiRule getItemSelectionState(FilesUiItem item) {
        return stateModel.getItemRule(item.getParent().getRule(), item.toSelectionItem());
    }

    @Override
    public void include(TreeTableUiContainer container) {
        stateModel.includeNode(container.getPath());
    }

    @Override
    public void removeRule(TreeTableUiContainer container) {
        stateModel.removeNodeRule(container.getPath());
    }

    @Override
    public void clear(TreeTableUiContainer container) {
        stateModel.clearLocal();
    }

    public void include(FilesUiNode node) {
        stateModel.includeNode(node.getPath());
    }

    public void include(FilesUiNode node, ItemNameFilter filter) {
        stateModel.includeNode(node.getPath(), filter);
    }

    public void exclude(FilesUiNode node) {
        stateModel.excludeNode(node.getPath());
    }

    public void exclude(FilesUiNode node, ItemNameFilter filter) {
        stateModel.excludeNode(node.getPath(), filter);
    }

    void removeRule(FilesUiNode node) {
        stateModel.removeNodeRule(node.getPath());
    }

    void removeRule(FilesUiNode node, ItemNameFilter filter) {
        stateModel.removeNodeRule(node.getPath(), filter);
    }

    public void clear(FilesUiNode node) {
        stateModel.clearNode(node.getPath());
    }

    @Override
    public void clear(TreeTableUiTableEntry node) {
        stateModel.clearNode(node.getPath());
    }

    /**
     * Deleted items and items disabled for malware are skipped without adding a rule. The exclude
     * and removeRule methods below do no such check.
     */
    public void include(FilesUiItem item) {
        if (item.isDeleted() || item.isMalwareDisabled()) {
            return;
        }

        stateModel.includeItem(item.getPath());
    }

    public void exclude(FilesUiItem item) {
        stateModel.excludeItem(item.getPath());
    }

    void removeRule(FilesUiItem item) {
        stateModel.removeItemRule(item.getPath());
    }

    /**
     * Dispatches on the concrete entry type. An item only loses its own item rule, while a node is
     * cleared through clearNode with its whole path.
     */
    public void clear(FilesUiTableEntry entry) {
        entry.accept(new FilesUiTableEntryVisitor() {
            @Override
            public void visit(FilesUiItem item) {
                FilesUiSelectionStateModel.this.removeRule(item);
            }

            @Override
            public void visit(FilesUiNode node) {
                FilesUiSelectionStateModel.this.clear(node);
            }
        });
    }

    /**
     * Returns the filter states kept for this node's path, such as the name filters added through
     * the filtered include and exclude methods.
     */
    List<TreeUiFilterState> getFilterStates(FilesUiNode node) {
        return stateModel.getNodeFilterStates(node.getPath());
    }
}
