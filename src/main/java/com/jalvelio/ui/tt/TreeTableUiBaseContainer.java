package com.jalvelio.ui.tt;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.TreeUiRule;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.Collectors;

/**
 * Base implementation of tree-table container nodes.
 * <p>
 * Extends {@link TreeTableUiBaseTreeEntry} and implements {@link TreeTableUiContainer}, providing a complete
 * implementation of container behaviour: tree children management, load state tracking, include/remove/clear
 * selection state, and incremental insert/forget operations.
 *
 * @param <StateModel>  concrete state model type
 * @param <NodeEntry>   node entry type (a subtype of {@code TreeEntry})
 * @param <BaseEntry>   abstract entry type
 * @param <TreeEntry>   tree-pane entry type
 * @param <TableEntry>  table-view entry type
 */
public abstract class TreeTableUiBaseContainer<StateModel extends TreeTableUiSelectionStateModel, NodeEntry extends TreeEntry, BaseEntry extends TreeTableUiEntry<BaseEntry, TreeEntry, TableEntry>, TreeEntry extends TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>, TableEntry extends TreeTableUiTableEntry<BaseEntry, TreeEntry, TableEntry>> extends TreeTableUiBaseTreeEntry<BaseEntry, TreeEntry, TableEntry> implements TreeTableUiTreeEntry<BaseEntry, TreeEntry, TableEntry>, TreeTableUiContainer {

    private final Class<NodeEntry> nodeEntryClass;
    private final Class<TableEntry> tableEntryClass;

    private final TreePath path;
    private final StateModel stateModel;
    private List<NodeEntry> children;

    private TreeUiRule rule;
    private TreeTableUiLoadState state;
    private PropertyChangeSupport changeSupport;

    /**
     * @param nodeEntryClass class token for casting loaded entries to the node type
     * @param tableEntryClass class token for filtering table-capable children
     * @param path           tree path for this container
     * @param stateModel     selection state model
     */
    public TreeTableUiBaseContainer(Class<NodeEntry> nodeEntryClass, Class<TableEntry> tableEntryClass, TreePath path, StateModel stateModel) {
        this.nodeEntryClass = nodeEntryClass;
        this.tableEntryClass = tableEntryClass;
        this.path = path;
        this.stateModel = stateModel;
        // Starts as an immutable empty list; until loaded() replaces it, insert() or forget() on
        // an unloaded container would throw.
        this.children = Collections.emptyList();
        state = TreeTableUiLoadState.UNLOADED;
    }

    /**
     * Returns whether the underlying data source is read-only.
     *
     * @return {@code true} if the source does not allow modification
     */
    public abstract boolean isReadOnly();

    @Override
    public OptionalInt getId() {
        return OptionalInt.empty();
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    @Override
    public StateModel getStateModel() {
        return stateModel;
    }

    @Override
    public TreeUiRule getRule() {
        // Lazily resolved from the state model and cached until resetStateLocal() sets it back to
        // null.
        if (rule == null) {
            setRule(stateModel.getContainerSelectionState(this));
        }
        return rule;
    }

    @Override
    public void resetStateLocal() {
        setRule(null);
    }

    private void setRule(TreeUiRule newRule) {
        final TreeUiRule oldRule = rule;
        rule = newRule;
        // No listener has been registered yet, so there is no support object and the event is
        // skipped.
        if (changeSupport != null) {
            changeSupport.firePropertyChange(RULE_PROPERTY_NAME, oldRule, newRule);
        }
    }

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // Created on the first registration so containers without listeners carry no support
        // object.
        if (changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public List<? extends NodeEntry> getChildren() {
        return children;
    }

    @Override
    public boolean isLeaf() {
        // Only a LOADED container with no children counts as a leaf; UNLOADED and LOADING ones
        // stay expandable.
        return state == TreeTableUiLoadState.LOADED && children.isEmpty();
    }

    @Override
    public boolean isForegroundGrayedOut() {
        return false;
    }

    @Override
    public Optional<UiText> getErrorMessage() {
        return Optional.empty();
    }

    @Override
    public void loading() {
        state = TreeTableUiLoadState.LOADING;
        fireStateChanged();
    }

    @Override
    public void loaded(List<TableEntry> nodes) {
        // Old children are unlinked first so their later events no longer reach this container.
        treeChildrenDetach(children);
        // Collectors.toList() yields a mutable list, which insert() and forget() later edit in
        // place; each cast fails fast if a loaded entry is not a NodeEntry.
        children = nodes.stream().map(nodeEntryClass::cast).collect(Collectors.toList());
        treeChildrenAttach(children);
        // Cached rules for this node and all new children are dropped before the LOADED state and
        // the structure event become visible.
        resetState();
        state = TreeTableUiLoadState.LOADED;
        fireStructureChanged();
    }

    @Override
    public void unload() {
    }

    @Override
    public List<? extends TableEntry> getTableChildren() {
        List<TableEntry> entries = Lists.newArrayListWithExpectedSize(children.size());
        for (TreeTableUiTreeEntry child : children) {
            if (tableEntryClass.isInstance(child)) {
                entries.add(tableEntryClass.cast(child));
            }
        }
        // Returns the shared empty list when no child is a TableEntry, so callers must not modify
        // the result.
        return entries.isEmpty() ? Collections.emptyList() : entries;
    }

    @Override
    public List<NodeEntry> getTreeChildren() {
        return children;
    }

    /**
     * Sets the include rule for this container and notifies state-change listeners.
     */
    public void include() {
        resetState();
        stateModel.include(this);
        fireStateChanged();
    }

    /**
     * Removes the rule for this container and notifies state-change listeners.
     */
    public void remove() {
        resetState();
        stateModel.removeRule(this);
        fireStateChanged();
    }

    /**
     * Clears the rules for this container, then notifies listeners.
     */
    public void clear() {
        // Unlike include() and remove(), the model is cleared before the cached state is reset.
        stateModel.clear(this);
        resetState();
        fireStateChanged();
    }

    /**
     * Removes a specific child entry from the tree, clearing its state and firing structural events.
     *
     * @param child entry to remove (must be an instance of {@code NodeEntry})
     * @throws IllegalStateException if {@code child} is not assignable to {@code NodeEntry}
     */
    @Override
    public void forget(TableEntry child) {
        Preconditions.checkState(nodeEntryClass.isInstance(child), "only nodes allowed");
        // Matches by equals(); a child not present is ignored with no reset and no events.
        int index = children.indexOf(child);
        if (index >= 0) {
            // Only this node's cache is dropped; ancestors reset theirs when the tree-removed
            // event passes up through their child callbacks.
            resetStateLocal();
            stateModel.clear(child);
            children.remove(index);
            fireChildRemoved();
            fireTreeChildRemoved(index, nodeEntryClass.cast(child));
        }
    }

    /**
     * Inserts a child entry in sorted (by path) order and fires a child-inserted event.
     * Does nothing if an entry with the same path already exists.
     *
     * @param child entry to insert
     */
    public void insert(NodeEntry child) {
        // Relies on children already being sorted by path; a negative result encodes the insertion
        // point.
        int index = Collections.binarySearch(children, child, Comparator.comparing(TreeTableUiTreeEntry::getPath));
        if (index < 0) {
            // For example, -3 means the child belongs at index 2.
            int insert = -(index + 1);
            resetStateLocal();
            // The child is linked before being added so it can relay events as soon as it is
            // visible.
            treeChildrenAttach(Collections.singletonList(child));
            children.add(insert, child);
            fireChildInserted(insert, child);
        }
    }
}
