/*
 * Adapts the entry tree to Swing's TreeModel. Structure queries are answered by asking each entry
 * for its children. Changes that entries report through the attached callback are turned into
 * TreeModelEvents for the registered listeners. The root is attached with a null parent and the
 * inner callback at construction, so the root's notifications reach this model.
 */
package com.jalvelio.ui.hyperv;

import com.google.common.collect.Lists;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class HyperVUiTreeModel implements TreeModel {

  private final HyperVUiRoot root;
  private final List<TreeModelListener> listenerList = Lists.newArrayListWithExpectedSize(1);
  private final TreeCallback callback = new TreeCallback();

  HyperVUiTreeModel(HyperVUiRoot root) {
    this.root = root;
    root.treeAttach(null, callback);
  }

  /**
   * Counts the entry itself plus each ancestor, so a root has length 1.
   */
  private int getEntryPathLength(HyperVUiTreeEntry entry) {
    int depth = 1;
    while ((entry = entry.getParent()) != null) {
      depth++;
    }
    return depth;
  }

  /**
   * Fills the array from the end so that index 0 ends up holding the root. Example: a virtual
   * machine under a server under the root has length 3 and yields [root, server, vm].
   */
  private TreePath getEntryPath(HyperVUiTreeEntry entry) {
    int depth = getEntryPathLength(entry);
    Object[] path = new Object[depth];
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
    HyperVUiTreeEntry entry = (HyperVUiTreeEntry) parent;
    // For servers, getChildren builds a new list on each call, so each query recomputes the
    // children.
    return entry.getChildren().get(index);
  }

  @Override
  public int getChildCount(Object parent) {
    HyperVUiTreeEntry entry = (HyperVUiTreeEntry) parent;
    return entry.getChildren().size();
  }

  @Override
  public boolean isLeaf(Object node) {
    HyperVUiTreeEntry entry = (HyperVUiTreeEntry) node;
    return entry.isLeaf();
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    HyperVUiTreeEntry entry = (HyperVUiTreeEntry) parent;
    // Returns -1 when the child is not among the parent's children, as TreeModel expects.
    return entry.getChildren().indexOf(child);
  }

  @Override
  public void valueForPathChanged(javax.swing.tree.TreePath path, Object newValue) {
  }

  @Override
  public void addTreeModelListener(TreeModelListener l) {
    listenerList.add(l);
  }

  @Override
  public void removeTreeModelListener(TreeModelListener l) {
    listenerList.remove(l);
  }

  /**
   * An inner class so that events can reach listenerList and getEntryPath of the outer model; each
   * event uses the callback itself as its source.
   */
  private class TreeCallback implements HyperVUiTreeCallback {

    @Override
    public void onStateChanged(HyperVUiTreeEntry entry) {
      TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
      for (TreeModelListener listener : listenerList) {
        listener.treeNodesChanged(event);
      }
    }

    @Override
    public void onChildInserted(HyperVUiTreeEntry entry,
                                int index,
                                HyperVUiTreeEntry child) {
      // The path identifies the parent; the index and child identify the inserted node.
      TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry), new int[]{index}, new
          Object[]{child});
      for (TreeModelListener listener : listenerList) {
        listener.treeNodesInserted(event);
      }
    }

    @Override
    public void onChildRemoved(HyperVUiTreeEntry entry, int index) {
      // Removal events carry the index but no child object.
      TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry), new int[]{index}, new
          Object[]{});
      for (TreeModelListener listener : listenerList) {
        listener.treeNodesRemoved(event);
      }
    }

    @Override
    public void onStructureChanged(HyperVUiTreeEntry entry) {
      TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
      for (TreeModelListener listener : listenerList) {
        listener.treeStructureChanged(event);
      }
    }
  }
}
