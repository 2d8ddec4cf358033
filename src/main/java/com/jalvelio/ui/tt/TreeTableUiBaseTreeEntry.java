package com.jalvelio.ui.tt;

import java.util.List;
import java.util.Optional;

/**
 * Base class for tree-table entries that maintain tree-level callbacks and child lifecycle.
 * <p>
 * Extends {@link TreeTableUiBaseEntry} with parent-child wiring via {@link #treeAttach},
 * incremental change notifications (state changed, child inserted/removed, structure changed),
 * and state-reset propagation. Subclasses implement {@link #getChildren()} and {@link #resetStateLocal()}.
 *
 * @param <BaseEntry>  abstract entry type
 * @param <TreeEntry>  tree-pane entry type
 * @param <TableEntry> table-view entry type
 */
public abstract class TreeTableUiBaseTreeEntry<BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>, TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>, TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> extends TreeTableUiBaseEntry implements TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry> {

    private final TreeTableUiTreeCallback<BaseEntry, TreeEntry, TableEntry> childCallback;
    /**
     * Both callbacks start empty, so events fired before attachment are dropped.
     */
    private Optional<TreeTableUiTreeCallback<BaseEntry, TreeEntry, TableEntry>> treeCallback;
    private Optional<TreeTableUiTableCallback<BaseEntry, TreeEntry, TableEntry>> tableCallback;
    private TreeEntry parent;

    /**
     * Initialises the callbacks for this entry.
     */
    protected TreeTableUiBaseTreeEntry() {
        treeCallback = Optional.empty();
        tableCallback = Optional.empty();
        // One shared relay instance is handed to every child so their events pass up through this
        // entry.
        childCallback = new TreeCallback();
    }

    /**
     * Returns the current list of children, which may be empty for leaf nodes.
     *
     * @return child entries (never {@code null})
     */
    public abstract List<? extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>> getChildren();

    /**
     * Resets the local (cached) selection state without recursing into children.
     */
    public abstract void resetStateLocal();

    @Override
    public TreeEntry getParent() {
        return parent;
    }

    @Override
    public void tableAttach(TreeTableUiTableCallback<BaseEntry, TreeEntry, TableEntry> callback) {
        tableCallback = Optional.ofNullable(callback);
    }

    @Override
    public void treeAttach(TreeEntry parent, TreeTableUiTreeCallback<BaseEntry, TreeEntry, TableEntry> parentCallback) {
        this.parent = parent;
        treeCallback = Optional.ofNullable(parentCallback);

        // Reattaching rewires existing children to this entry and refreshes their callback.
        for (TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry> child : getChildren()) {
            child.treeAttach((TreeEntry) this, childCallback);
        }
    }

    /**
     * Attaches {@link #childCallback} to each of {@code children}, linking them to this entry.
     * Call this when adding new children dynamically.
     *
     * @param children the newly added children
     */
    protected void treeChildrenAttach(List<? extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>> children) {
        for (TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry> child : children) {
            child.treeAttach((TreeEntry) this, childCallback);
        }
    }

    /**
     * Detaches (sets {@code null}) all parent/callback links for each of {@code children}.
     * Call this before replacing the children list.
     *
     * @param children the children being removed
     */
    protected void treeChildrenDetach(List<? extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>> children) {
        for (TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry> child : children) {
            // Null parent and callback unlink the child; attach sets treeCallback to empty through
            // ofNullable.
            child.treeAttach(null, null);
        }
    }

    @Override
    public void resetState() {
        resetStateLocal();
        // Resets this node before recursing, so the whole subtree drops its cached state.
        for (TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry> child : getChildren()) {
            child.resetState();
        }
    }

    /**
     * Fires a "state changed" notification to both the tree callback and the table callback.
     */
    public void fireStateChanged() {
        relayStateChanged((BaseEntry) this);
        // The table callback receives this entry itself, while the tree callback receives the
        // entry typed as BaseEntry.
        tableCallback.ifPresent(o -> o.onStateChanged((TreeEntry) this));
    }

    private void relayStateChanged(BaseEntry entry) {
        treeCallback.ifPresent(o -> o.onStateChanged(entry));
    }

    /**
     * Fires a "child inserted" notification to both the tree callback and the table callback.
     *
     * @param index   insertion index
     * @param newNode the inserted entry
     */
    protected void fireChildInserted(int index, TreeEntry newNode) {
        relayChildInserted((TreeEntry) this, index, newNode);
        // The table side is told only that the structure changed, without the index.
        tableCallback.ifPresent(o -> o.onStructureChanged((TreeEntry) this));
    }

    private void relayChildInserted(TreeEntry entry, int index, TreeEntry newNode) {
        treeCallback.ifPresent(o -> o.onChildInserted(entry, index, newNode));
    }

    /**
     * Fires a "child removed" notification to the table callback only.
     * The tree callback is notified separately via {@link #fireTreeChildRemoved(int, TreeTableUiTreeEntry)}.
     */
    public void fireChildRemoved() {
        tableCallback.ifPresent(o -> o.onStructureChanged((TreeEntry) this));
    }

    /**
     * Fires a "child removed" notification to the tree callback only.
     *
     * @param index index of the removed child
     * @param child the removed child
     */
    protected void fireTreeChildRemoved(int index, TreeEntry child) {
        treeCallback.ifPresent(o -> o.onChildRemoved((TreeEntry) this, index, child));
    }

    private void relayChildRemoved(TreeEntry entry, int index, TreeEntry child) {
        treeCallback.ifPresent(o -> o.onChildRemoved(entry, index, child));
    }

    /**
     * Fires a "structure changed" notification to both the tree callback and the table callback.
     */
    protected void fireStructureChanged() {
        relayStructureChanged((TreeEntry) this);
        tableCallback.ifPresent(o -> o.onStructureChanged((TreeEntry) this));
    }

    private void relayStructureChanged(TreeEntry entry) {
        treeCallback.ifPresent(o -> o.onStructureChanged(entry));
    }

    /**
     * Relays change notifications coming from children up to this entry's own callbacks.
     */
    private class TreeCallback implements TreeTableUiTreeCallback<BaseEntry, TreeEntry, TableEntry> {

        @Override
        public void onStateChanged(BaseEntry entry) {
            // A change anywhere below invalidates this entry's cached rule before the event is
            // relayed further up.
            resetStateLocal();
            relayStateChanged(entry);
            // Only direct children also notify the table; events from deeper levels are relayed
            // only up the tree.
            if (entry.getParent() == TreeTableUiBaseTreeEntry.this) {
                tableCallback.ifPresent(o -> o.onChildStateChanged(entry));
            }
        }

        @Override
        public void onChildInserted(TreeEntry parent, int index, TreeEntry newNode) {
            resetStateLocal();
            relayChildInserted(parent, index, newNode);
        }

        @Override
        public void onChildRemoved(TreeEntry parent, int index, TreeEntry child) {
            resetStateLocal();
            relayChildRemoved(parent, index, child);
        }

        @Override
        public void onStructureChanged(TreeEntry parent) {
            // Unlike the other events, a structure change does not reset this entry's cached
            // state.
            relayStructureChanged(parent);
        }
    }
}
