/*
 * Adapts an ExchangeUiRoot and its ExchangeUiTreeEntry descendants to Swing's TreeModel, so a
 * JTree reads children straight from each entry's getChildren list. The constructor hands the root
 * a private callback through treeAttach. Entries report state changes, insertions, removals and
 * structure changes through that callback. Each report becomes a TreeModelEvent whose path runs
 * from the root down to the reporting entry, and the event goes to every registered listener in
 * the order they were added.
 */
package com.jalvelio.ui.exchange;

import com.google.common.collect.Lists;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ExchangeUiTreeModel implements TreeModel {
    private final ExchangeUiRoot root;
    /**
     * Listeners sit in a plain list, so a listener added twice is notified twice, and a remove
     * drops only its first occurrence.
     */
    private final List<TreeModelListener> listenerList = Lists.newArrayListWithExpectedSize(1);
    private final TreeCallback callback = new TreeCallback();

    ExchangeUiTreeModel(ExchangeUiRoot root) {
        this.root = root;
        root.treeAttach(null, callback);
    }

    /**
     * Counts the entry plus each ancestor up to the one whose parent is null; for example, an
     * entry two levels below the root gives 3.
     */
    private int getEntryPathLength(ExchangeUiTreeEntry entry) {
        int depth = 1;
        while ((entry = entry.getParent()) != null) {
            depth++;
        }
        return depth;
    }

    private TreePath getEntryPath(ExchangeUiTreeEntry entry) {
        int depth = getEntryPathLength(entry);
        Object[] path = new Object[depth];
        // Fills the array from the end while walking up, so path[0] holds the topmost entry and
        // the last slot holds the entry itself, the order TreePath expects.
        for (int i = depth - 1; i >= 0; i--) {
            path[i] = entry;
            entry = entry.getParent();
        }
        return new TreePath(path);
    }

    @Override
    public Object getRoot() {
        return root;
    }

    @Override
    public Object getChild(Object parent, int index) {
        // Every node passed in, the root included, must be an ExchangeUiTreeEntry, or the cast
        // throws ClassCastException.
        ExchangeUiTreeEntry entry = ((ExchangeUiTreeEntry) parent);
        return entry.getChildren().get(index);
    }

    @Override
    public int getChildCount(Object parent) {
        ExchangeUiTreeEntry entry = ((ExchangeUiTreeEntry) parent);
        return entry.getChildren().size();
    }

    @Override
    public boolean isLeaf(Object node) {
        ExchangeUiTreeEntry entry = (ExchangeUiTreeEntry) node;
        return entry.isLeaf();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        ExchangeUiTreeEntry entry = ((ExchangeUiTreeEntry) parent);
        // indexOf matches by equals and returns -1 for a node not in the list, which is what
        // TreeModel requires for a non-child.
        return entry.getChildren().indexOf(child);
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    @Override
    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(l);
    }

    private class TreeCallback implements ExchangeUiTreeCallback {

        @Override
        public void onStateChanged(ExchangeUiTreeEntry entry) {
            // The event source is this callback, not the model; a path-only event marks the
            // entry's own node as changed so the tree re-renders it.
            TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
            for (TreeModelListener listener : listenerList) {
                listener.treeNodesChanged(event);
            }

        }

        @Override
        public void onChildInserted(ExchangeUiTreeEntry entry, int index, ExchangeUiTreeEntry child) {
            // Reports a single inserted child at the given index under the entry's path.
            TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry), new int[]{index},
                    new Object[]{child});
            for (TreeModelListener listener : listenerList) {
                listener.treeNodesInserted(event);
            }
        }

        @Override
        public void onChildRemoved(ExchangeUiTreeEntry entry, int index) {
            // Only the index is reported; the children array is empty because the removed node is
            // not passed to this method.
            TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry), new int[]{index},
                    new Object[]{});
            for (TreeModelListener listener : listenerList) {
                listener.treeNodesRemoved(event);
            }
        }

        @Override
        public void onStructureChanged(ExchangeUiTreeEntry entry) {
            // Tells listeners that everything below the entry may have changed, so a JTree reloads
            // that whole subtree.
            TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
            for (TreeModelListener listener : listenerList) {
                listener.treeStructureChanged(event);

            }
        }
    }
}
