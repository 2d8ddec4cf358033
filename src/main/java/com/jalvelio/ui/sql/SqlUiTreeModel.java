/*
 * Adapts the SQL entry tree to Swing's TreeModel. Child queries read each entry's children list
 * directly. The constructor attaches the root with a callback, and entries report changes through
 * it. Each report becomes a TreeModelEvent sent to every registered listener, with the event path
 * rebuilt by walking parent links from the entry up to the root.
 */
package com.jalvelio.ui.sql;

import com.google.common.collect.Lists;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class SqlUiTreeModel implements TreeModel {

  private final List<TreeModelListener> listenerList = Lists.newArrayListWithExpectedSize(1);
  private final TreeCallback callback = new TreeCallback();
  private final SqlUiRoot root;

  SqlUiTreeModel(SqlUiRoot root) {
    this.root = root;
    // The root is attached with a null parent, which is what ends the parent walk in
    // getEntryPathLength and getEntryPath.
    root.treeAttach(null, callback);
  }

  /**
   * Counts the entry itself plus each ancestor. For example, a database under an instance, a
   * server and the root gives 4.
   */
  private int getEntryPathLength(SqlUiTreeEntry entry) {
    int depth = 1;
    while ((entry = entry.getParent()) != null) {
      ++depth;
    }
    return depth;
  }

  private TreePath getEntryPath(SqlUiTreeEntry entry) {
    int depth = getEntryPathLength(entry);
    Object[] path = new Object[depth];
    // The array is filled from the end, so index 0 ends up as the root. For the database example,
    // the path is [root, server, instance, database].
    for (int i = depth - 1; i >= 0; --i) {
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
    SqlUiTreeEntry entry = (SqlUiTreeEntry) parent;
    return entry.getChildren().get(index);
  }

  @Override
  public int getChildCount(Object parent) {
    SqlUiTreeEntry entry = (SqlUiTreeEntry) parent;
    return entry.getChildren().size();
  }

  @Override
  public boolean isLeaf(Object node) {
    SqlUiTreeEntry entry = (SqlUiTreeEntry) node;
    return entry.isLeaf();
  }

  @Override
  public int getIndexOfChild(Object parent, Object child) {
    SqlUiTreeEntry entry = (SqlUiTreeEntry) parent;
    // Returns -1 when child is not in the parent's list, as List.indexOf does.
    return entry.getChildren().indexOf(child);
  }

  @Override
  public void valueForPathChanged(TreePath path, Object newValue) {
    // There are no editable nodes in the tree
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
   * Each event uses this callback object as its source, and listeners are notified in the order
   * they were added.
   */
  private class TreeCallback implements SqlUiTreeCallback {

    @Override
    public void onStateChanged(SqlUiTreeEntry entry) {
      TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
      for (TreeModelListener listener : listenerList) {
        listener.treeNodesChanged(event);
      }
    }

    @Override
    public void onChildInserted(SqlUiTreeEntry entry, int index, SqlUiTreeEntry child) {
      TreeModelEvent event =
          new TreeModelEvent(this, getEntryPath(entry), new int[] {index}, new Object[] {child});
      for (TreeModelListener listener : listenerList) {
        listener.treeNodesInserted(event);
      }
    }

    @Override
    public void onChildRemoved(SqlUiTreeEntry entry, int index) {
      TreeModelEvent event =
          new TreeModelEvent(this, getEntryPath(entry), new int[] {index}, new Object[] {});
      for (TreeModelListener listener : listenerList) {
        listener.treeNodesRemoved(event);
      }
    }

    @Override
    public void onStructureChanged(SqlUiTreeEntry entry) {
      // A structure-changed event for an entry's path tells listeners to reload the whole subtree
      // below that entry.
      TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
      for (TreeModelListener listener : listenerList) {
        listener.treeStructureChanged(event);
      }
    }
  }
}
