/*
 * Shared base for entries in the SQL selection tree; it links each entry to its parent and relays
 * tree events upward. treeAttach walks down the children and hands each one a callback owned by
 * this entry. When a child reports a change, that callback drops this entry's cached state and
 * forwards the event to this entry's own parent callback, so notifications climb to the root.
 * Include, exclude, remove and clear update the shared state model, reset cached state for the
 * whole subtree, then fire a state change.
 */
package com.jalvelio.ui.sql;

import java.util.Optional;

abstract class SqlUiBaseTreeEntry implements SqlUiTreeEntry {

    /**
     * Created once and given to every child, so all children report through the same object into
     * this entry.
     */
    private final SqlUiTreeCallback childCallback;

    /**
     * Empty until treeAttach runs. Attaching with a null callback also leaves it empty, and then
     * events stop at this entry.
     */
    private Optional<SqlUiTreeCallback> treeCallback = Optional.empty();
    private SqlUiTreeEntry parent;

    SqlUiBaseTreeEntry() {
        childCallback = new TreeCallback();
    }

    abstract void resetStateLocal();

    abstract SqlUiSelectionStateModel getStateModel();

    @Override
    public SqlUiTreeEntry getParent() {
        return parent;
    }

    @Override
    public void treeAttach(SqlUiTreeEntry parent, SqlUiTreeCallback parentCallback) {
        this.parent = parent;
        this.treeCallback = Optional.ofNullable(parentCallback);
        // Recursive, so attaching the root attaches the whole subtree with matching parents and
        // callbacks.
        for (SqlUiTreeEntry child : getChildren()) {
            child.treeAttach(this, childCallback);
        }
    }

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

    /**
     * Order matters: caches in this subtree are cleared before listeners are told, so they read
     * fresh rules. Ancestors clear their caches as the event climbs through TreeCallback.
     */
    private void reset() {
        resetState();
        fireStateChanged();
    }

    @Override
    public void resetState() {
        // Clears this entry's cache first and then each descendant's, depth first.
        resetStateLocal();
        getChildren().forEach(SqlUiTreeEntry::resetState);
    }

    private void fireStateChanged() {
        relayStateChanged(this);
    }

    private void relayStateChanged(SqlUiTreeEntry entry) {
        treeCallback.ifPresent(o -> o.onStateChanged(entry));
    }

    private void relayChildInserted(SqlUiTreeEntry entry, int index, SqlUiTreeEntry child) {
        treeCallback.ifPresent(o -> o.onChildInserted(entry, index, child));
    }

    /**
     * Package-private so subclasses can report a removed child's former index after it has left
     * their list.
     */
    void fireChildRemoved(int index) {
        relayChildRemoved(this, index);
    }

    private void relayChildRemoved(SqlUiTreeEntry entry, int index) {
        treeCallback.ifPresent(o -> o.onChildRemoved(entry, index));
    }

    private void relayStructureChanged(SqlUiTreeEntry entry) {
        treeCallback.ifPresent(o -> o.onStructureChanged(entry));
    }

    /**
     * Each ancestor drops its cached rule on state, insert and remove events, so it is recomputed
     * after a descendant changes. Structure changes are forwarded without a reset.
     */
    private class TreeCallback implements SqlUiTreeCallback {

        @Override
        public void onStateChanged(SqlUiTreeEntry entry) {
            resetStateLocal();
            relayStateChanged(entry);
        }

        @Override
        public void onChildInserted(SqlUiTreeEntry entry, int index, SqlUiTreeEntry child) {
            resetStateLocal();
            relayChildInserted(entry, index, child);
        }

        @Override
        public void onChildRemoved(SqlUiTreeEntry entry, int index) {
            resetStateLocal();
            relayChildRemoved(entry, index);
        }

        @Override
        public void onStructureChanged(SqlUiTreeEntry entry) {
            relayStructureChanged(entry);
        }
    }
}
