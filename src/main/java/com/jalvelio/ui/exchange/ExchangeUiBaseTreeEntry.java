/*
 * Base for Exchange tree nodes: it links each entry to its parent and passes tree events upward.
 * treeAttach walks down the subtree, giving every child this entry's single childCallback. Events
 * raised by a child reach that callback, which clears this entry's cached state and then relays
 * the event to this entry's own callback. Each ancestor therefore recomputes on the way to the
 * tree's listener. include, exclude, remove and clear change the shared state model first, then
 * reset this subtree and fire a state change.
 */
package com.jalvelio.ui.exchange;

import java.util.List;
import java.util.Optional;

abstract class ExchangeUiBaseTreeEntry implements ExchangeUiTreeEntry {

    /**
     * One instance per entry, shared by all its children; as an inner class it acts on this
     * enclosing entry.
     */
    private final ExchangeUiTreeCallback childCallback;

    /**
     * Empty until attached, and after detaching; fire methods then do nothing.
     */
    private Optional<ExchangeUiTreeCallback> treeCallback = Optional.empty();
    private ExchangeUiTreeEntry parent;

    ExchangeUiBaseTreeEntry() {
        this.childCallback = new TreeCallback();
    }

    abstract void resetStateLocal();

    abstract ExchangeUiSelectionStateModel getStateModel();

    @Override
    public ExchangeUiTreeEntry getParent() {
        return parent;
    }

    @Override
    public void treeAttach(ExchangeUiTreeEntry parent, ExchangeUiTreeCallback treeCallback) {
        this.parent = parent;
        // ofNullable lets treeChildrenDetach pass null to clear the callback.
        this.treeCallback = Optional.ofNullable(treeCallback);
        // Recursion attaches the whole subtree, each level getting its parent's childCallback.
        for (ExchangeUiTreeEntry child : getChildren())
            child.treeAttach(this, childCallback);
    }

    void treeChildrenAttach(List<? extends ExchangeUiTreeEntry> children) {
        for (ExchangeUiTreeEntry child : children)
            child.treeAttach(this, childCallback);
    }

    void treeChildrenDetach(List<? extends ExchangeUiTreeEntry> children) {
        for (ExchangeUiTreeEntry child : children)
            child.treeAttach(null, null);
    }

    /**
     * Includes the given item.
     */
    @Override
    public void include() {
        getStateModel().include(this);
        reset();
    }

    /**
     * Excludes the given item.
     */
    @Override
    public void exclude() {
        getStateModel().exclude(this);
        reset();
    }

    /**
     * Removes the rule for the given item.
     */
    @Override
    public void remove() {
        getStateModel().removeRule(this);
        reset();
    }

    /**
     * Clears any rules from the given item.
     */
    @Override
    public void clear() {
        getStateModel().clear(this);
        reset();
    }

    private void reset() {
        // State is reset before the event fires, so listeners read freshly computed rules for this
        // entry and its descendants.
        resetState();
        fireStateChanged();
    }
    
    @Override
    public void resetState() {
        resetStateLocal();
        getChildren().forEach(ExchangeUiTreeEntry::resetState);
    }

    void fireStateChanged() {
        relayStateChanged(this);
    }

    private void relayStateChanged(ExchangeUiTreeEntry entry) {
        treeCallback.ifPresent(o -> o.onStateChanged(entry));
    }

    void fireChildInserted(int insertIndex, ExchangeUiTreeEntry child) {
        relayChildInserted(this, insertIndex, child);
    }

    private void relayChildInserted(ExchangeUiTreeEntry entry, int index, ExchangeUiTreeEntry child) {
        treeCallback.ifPresent(o -> o.onChildInserted(entry, index, child));
    }

    void fireChildRemoved(int index) {
        relayChildRemoved(this, index);
    }

    private void relayChildRemoved(ExchangeUiTreeEntry entry, int index) {
        treeCallback.ifPresent(o -> o.onChildRemoved(entry, index));
    }

    void fireStructureChanged() {
        relayStructureChanged(this);
    }

    private void relayStructureChanged(ExchangeUiTreeEntry entry) {
        treeCallback.ifPresent(o -> o.onStructureChanged(entry));
    }

    private class TreeCallback implements ExchangeUiTreeCallback {

        @Override
        public void onStateChanged(ExchangeUiTreeEntry entry) {
            // A parent's cached rule may depend on its children, so it is dropped before relaying;
            // a change on a database thus clears the server's and mode's cached rules on the way
            // up.
            resetStateLocal();
            relayStateChanged(entry);
        }

        @Override
        public void onChildInserted(ExchangeUiTreeEntry entry, int insertIndex, ExchangeUiTreeEntry child) {
            resetStateLocal();
            relayChildInserted(entry, insertIndex, child);
        }

        @Override
        public void onChildRemoved(ExchangeUiTreeEntry entry, int index) {
            resetStateLocal();
            relayChildRemoved(entry, index);
        }

        @Override
        public void onStructureChanged(ExchangeUiTreeEntry entry) {
            // Passed on without clearing this entry's cached state, unlike the other three events.
            relayStructureChanged(entry);
        }

    }

}
