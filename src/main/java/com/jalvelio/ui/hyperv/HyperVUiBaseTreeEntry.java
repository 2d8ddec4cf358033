/*
 * Shared base for Hyper-V tree nodes that links each entry to its parent and relays change events
 * up the tree. A parent gives every child its own TreeCallback; when an event reaches that
 * callback, the parent clears its cached state and forwards the event to its own parent's
 * callback. Selection actions first update the shared state model, then clear cached state in this
 * entry's subtree and fire a state change upward. Events stop at the first entry that has no
 * callback.
 */
package com.jalvelio.ui.hyperv;

import java.util.List;
import java.util.Optional;

abstract class HyperVUiBaseTreeEntry implements HyperVUiTreeEntry {

    /**
     * A single instance is handed to all children, so every event from a child passes through this
     * entry.
     */
    private final HyperVUiTreeCallback childCallback;
    /**
     * Stays empty until the entry is attached. Root or detached entries therefore fire events to
     * no one.
     */
    private Optional<HyperVUiTreeCallback> treeCallback = Optional.empty();
    private HyperVUiTreeEntry parent;

    HyperVUiBaseTreeEntry() {
        this.childCallback = new TreeCallback();
    }

    abstract void resetStateLocal();

    abstract HyperVUiSelectionStateModel getStateModel();

    @Override
    public HyperVUiTreeEntry getParent() {
        return parent;
    }

    /**
     * Attaching is recursive, so the whole subtree is re-parented. A null callback becomes empty
     * through ofNullable, which detaches this entry.
     */
    @Override
    public void treeAttach(HyperVUiTreeEntry parent, HyperVUiTreeCallback parentCallback) {
        this.parent = parent;
        this.treeCallback = Optional.ofNullable(parentCallback);
        for (HyperVUiTreeEntry child : getChildren()) {
            child.treeAttach(this, childCallback);
        }
    }

    void treeChildrenAttach(List<? extends HyperVUiTreeEntry> children) {
        for (HyperVUiTreeEntry child : children) {
            child.treeAttach(this, childCallback);
        }
    }

    /**
     * Only the listed children lose their parent. Their own children keep pointing at them.
     */
    void treeChildrenDetach(List<? extends HyperVUiTreeEntry> children) {
        for (HyperVUiTreeEntry child : children) {
            child.treeAttach(null, null);
        }
    }

    /**
     * The state model is updated before reset, so the cached rules are rebuilt from the new state.
     */
    @Override
    public void include() {
        getStateModel().include(this);
        reset();
    }

    @Override
    public void exclude() {
        getStateModel().exclude(this);
        reset();
    }

    @Override
    public void remove() {
        getStateModel().removeRule(this);
        reset();
    }

    @Override
    public void clear() {
        getStateModel().clear(this);
        reset();
    }

    private void reset() {
        resetState();
        fireStateChanged();
    }

    /**
     * Clears this entry's cache first and then recurses into every descendant.
     */
    @Override
    public void resetState() {
        resetStateLocal();
        getChildren().forEach(HyperVUiTreeEntry::resetState);
    }

    /**
     * The event starts at this entry's parent callback. This entry's own cache is cleared by
     * reset, not by the relay.
     */
    void fireStateChanged() {
        relayStateChanged(this);
    }

    private void relayStateChanged(HyperVUiTreeEntry entry) {
        treeCallback.ifPresent(o -> o.onStateChanged(entry));
    }

    void fireChildInserted(int index, HyperVUiTreeEntry child) {
        relayChildInserted(this, index, child);
    }

    private void relayChildInserted(HyperVUiTreeEntry entry, int index, HyperVUiTreeEntry child) {
        treeCallback.ifPresent(o -> o.onChildInserted(entry, index, child));
    }

    void fireChildRemoved(int index) {
        relayChildRemoved(this, index);
    }

    private void relayChildRemoved(HyperVUiTreeEntry entry, int index) {
        treeCallback.ifPresent(o -> o.onChildRemoved(entry, index));
    }

    void fireStructureChanged() {
        relayStructureChanged(this);
    }

    private void relayStructureChanged(HyperVUiTreeEntry entry) {
        treeCallback.ifPresent(o -> o.onStructureChanged(entry));
    }

    /**
     * On the way up, each ancestor drops its cached state for state, insert and remove events. For
     * example, a leaf's state change clears its parent's cache and then its grandparent's.
     * Structure changes are relayed without clearing anything.
     */
    private class TreeCallback implements HyperVUiTreeCallback {
        @Override
        public void onStateChanged(HyperVUiTreeEntry entry) {
            resetStateLocal();
            relayStateChanged(entry);
        }

        @Override
        public void onChildInserted(HyperVUiTreeEntry entry, int index, HyperVUiTreeEntry child) {
            resetStateLocal();
            relayChildInserted(entry, index, child);
        }

        @Override
        public void onChildRemoved(HyperVUiTreeEntry entry, int index) {
            resetStateLocal();
            relayChildRemoved(entry, index);
        }

        @Override
        public void onStructureChanged(HyperVUiTreeEntry entry) {
            relayStructureChanged(entry);
        }
    }
}
