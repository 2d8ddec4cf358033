package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.TreeUiSelectionStateModel;

/**
 * A wrapper to a selection state model to provide the selection rules of the
 * {@link HyperVUiModel} objects attached to the
 * path for the nodes of the Hyper-V tree.
 * The hierarchical representation of a Hyper-V tree node is simply as follows:
 * - root
 *   - server
 *     - host (optional)
 *     - vm
 *     ...
 */
public class HyperVUiSelectionStateModel {

    private final TreeUiSelectionStateModel stateModel;

    HyperVUiSelectionStateModel(TreePath rootPath, IncludeAllStrategy includeAllStrategy) {
        // Each instance wraps its own state model with a fresh, empty filters model.
        stateModel = new TreeUiSelectionStateModel(new FiltersUiModel(), rootPath, includeAllStrategy);
    }

    public void setEditor(BasicLayeredSelectionModelEditor editor) {
        this.stateModel.setEditor(editor);
    }

    public void reset() {
        this.stateModel.reset();
    }

    TreeUiRule getRootSelectionState() {
        return stateModel.getRootRule();
    }

    /**
     * A child's rule is derived from its parent's rule, so the parent rules are computed on the
     * way down from the root.
     */
    TreeUiRule getServerSelectionState(HyperVUiServer server) {
        return stateModel.getNodeRule(server.getParent().getRule(), server.getPath());
    }

    TreeUiRule getHostSelectionState(HyperVUiHost host) {
        return stateModel.getNodeRule(host.getParent().getRule(), host.getPath());
    }

    TreeUiRule getVirtualMachineSelectionState(HyperVUiVirtualMachine vm) {
        return stateModel.getNodeRule(vm.getParent().getRule(), vm.getPath());
    }

    public void include(HyperVUiTreeEntry entry) {
        stateModel.includeNode(entry.getPath());
    }

    public void exclude(HyperVUiTreeEntry entry) {
        stateModel.excludeNode(entry.getPath());
    }

    public void removeRule(HyperVUiTreeEntry entry) {
        stateModel.removeNodeRule(entry.getPath());
    }

    /**
     * Clearing differs from removeRule; the root's include-all strategy here only allows clearing.
     */
    public void clear(HyperVUiTreeEntry entry) {
        stateModel.clearNode(entry.getPath());
    }
}
