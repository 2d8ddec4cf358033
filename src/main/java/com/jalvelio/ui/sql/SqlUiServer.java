/*
 * Represents one SQL server in the selection tree, holding its instance nodes and an optional
 * error for an offline or unknown state. The constructor links every instance back to this server.
 * The server's rule is computed from the shared state model, relative to the root rule, on first
 * use and cached until resetStateLocal clears it. forget() asks the parent to remove this server,
 * while forget(child) removes one of its own instances.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;
import java.util.Optional;

/** Tree node for a SQL server and its instances. */
class SqlUiServer extends SqlUiBaseTreeEntry {
    /**
     * The controller allows forgetting a server only when this is OFFLINE; UNKNOWN or an empty
     * Optional blocks it.
     */
    enum Error {
        OFFLINE,
        UNKNOWN
    }

    private final TreePath path;
    private final SqlUiSelectionStateModel stateModel;
    private final SqlUiImages images;
    private final List<SqlUiInstance> instances;
    private final Optional<Error> error;
    private TreeUiRule rule;

    SqlUiServer(TreePath path, SqlUiSelectionStateModel stateModel, SqlUiImages images, List<SqlUiInstance> instances, Optional<Error> error) {
        this.path = path;
        this.stateModel = stateModel;
        this.images = images;
        this.instances = instances;
        this.error = error;
        // Each instance is given this server during construction, before the node is handed to any
        // caller.
        for (SqlUiInstance instance : instances) {
            instance.setServer(this);
        }
    }

    @Override
    public boolean isLeaf() {
        return instances.isEmpty();
    }

    @Override
    public SqlUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public void forget() {
        SqlUiTreeEntry parent = getParent();
        // Removal is done by the parent, which clears this node's selection, drops it from its
        // list and detaches it.
        parent.forget(this);
    }

    @Override
    public void forget(SqlUiTreeEntry child) {
        // Same order as the root: drop the cached rule, clear the child's selection, remove it,
        // detach it, then notify with its old index. A non-child does nothing.
        int idx = instances.indexOf(child);
        if(idx >= 0) {
            resetStateLocal();
            stateModel.clear(child);
            instances.remove(idx);
            child.treeAttach(null,null);
            fireChildRemoved(idx);
        }
    }

    @Override
    public List<SqlUiInstance> getChildren() {
        return instances;
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    public String getName() {
        return path.getName();
    }

    public Optional<Error> getError() {
        return error;
    }

    @Override
    public TreeUiRule getRule() {
        if (rule == null) {
            // The result stays cached until resetStateLocal, so selection edits only show after a
            // reset.
            rule = stateModel.getServerSelectionState(this);
        }
        return rule;
    }

    @Override
    void resetStateLocal() {
        rule = null;
    }

    UiImage getIcon() {
        return images.server().getImage(getRule().getResult());
    }

    @Override
    public void accept(SqlUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }
}
