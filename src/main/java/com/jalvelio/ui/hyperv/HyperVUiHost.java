/*
 * Leaf node for the Hyper-V host: it has a fixed path, an optional error, a selection rule
 * computed lazily from the state model, and forget requests that are delegated to its server.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class HyperVUiHost extends HyperVUiBaseTreeEntry {

    public enum Error {
        OFFLINE,
        BACKUP_FAILED,
        NOT_RESTORABLE,
        UNKNOWN
    }

    private final TreePath path;
    private final HyperVUiSelectionStateModel stateModel;
    private final HyperVUiImages images;
    private final Optional<Error> error;

    /**
     * Cached selection rule; null means it must be recomputed. resetStateLocal clears it.
     */
    private TreeUiRule rule;
    /**
     * Set after construction. It must be set before either forget method is called, because both
     * dereference it.
     */
    private HyperVUiServer server;

    public HyperVUiHost(TreePath path,
                        HyperVUiSelectionStateModel stateModel,
                        HyperVUiImages images,
                        Optional<Error> error) {
        this.path = path;
        this.stateModel = stateModel;
        this.images = images;
        this.error = error;
    }

    HyperVUiServer getServer() {
        return server;
    }

    void setServer(HyperVUiServer server) {
        this.server = server;
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    public Optional<Error> getError() {
        return error;
    }

    @Override
    public TreeUiRule getRule() {
        // Computed once from the state model and reused until the next reset.
        if (rule == null) {
            rule = stateModel.getHostSelectionState(this);
        }
        return rule;
    }

    /**
     * Clearing is not offered for the host entry.
     */
    @Override
    public boolean isClearSupported() {
        return false;
    }

    @Override
    public void forget() {
        server.forget(this);
    }

    /**
     * A host has no children, so resetState only clears this entry's own rule.
     */
    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public HyperVUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    @Override
    public List<? extends HyperVUiTreeEntry> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public void forget(HyperVUiTreeEntry child) {
        server.forget(child);
    }

    @Override
    void resetStateLocal() {
        rule = null;
    }

    /**
     * The image depends on the rule's result, so the icon follows the selection state after each
     * reset.
     */
    UiImage getIcon() {
        return images.host().getImage(getRule().getResult());
    }

    @Override
    public void accept(HyperVUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }
}
