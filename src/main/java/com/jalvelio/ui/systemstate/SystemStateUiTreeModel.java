/*
 * Exposes the system-state entry tree as a Swing TreeModel. Structural queries cast each node to
 * an entry and read its children list. An inner callback, attached to the root at construction,
 * turns entry notifications into TreeModelEvents for the registered listeners. Event paths are
 * built by walking getParent up to the root, and they use javax.swing.tree.TreePath, not the
 * project's TreePath class.
 */
package com.jalvelio.ui.systemstate;

import com.google.common.collect.Lists;

import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class SystemStateUiTreeModel implements TreeModel {

	private final SystemStateUiRoot root;
	private final List<TreeModelListener> listenerList = Lists.newArrayListWithExpectedSize(1);
	private final TreeCallback callback = new TreeCallback();

	SystemStateUiTreeModel(SystemStateUiRoot root) {
		this.root = root;
		// A null parent marks this entry as the top of the tree, and from here on changes are
		// reported through this model's callback.
		root.treeAttach(null, callback);
	}

	/**
	 * Counts the entry plus all its ancestors: the root alone gives 1, and a writer under the root
	 * gives 2.
	 */
	private int getEntryPathLength(SystemStateUiTreeEntry entry) {
		int pathLength = 1;
		while ((entry = entry.getParent()) != null) {
			++pathLength;
		}
		return pathLength;
	}

	private TreePath getEntryPath(SystemStateUiTreeEntry entry) {
		int pathLength = getEntryPathLength(entry);
		Object path[] = new Object[pathLength];
		// Fills the array from the end so index 0 ends up as the root; for a writer of length 2,
		// path[1] is the writer and path[0] is the root.
		for (int i = pathLength - 1; i >= 0; --i) {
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
		SystemStateUiTreeEntry entry = (SystemStateUiTreeEntry)parent;
		return entry.getChildren().get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		SystemStateUiTreeEntry entry = (SystemStateUiTreeEntry)parent;
		return entry.getChildren().size();
	}

	@Override
	public boolean isLeaf(Object node) {
		SystemStateUiTreeEntry entry = (SystemStateUiTreeEntry)node;
		return entry.isLeaf();
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		// editing not supported
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		SystemStateUiTreeEntry entry = (SystemStateUiTreeEntry)parent;
		// Returns -1 when the child is not in the list, which is the value TreeModel expects for
		// "not a child".
		return entry.getChildren().indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		listenerList.add(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listenerList.remove(l);
	}

	private class TreeCallback implements SystemStateUiTreeCallback {

		@Override
		public void onStateChanged(SystemStateUiTreeEntry entry) {
			// The event carries only the path of the changed entry, with no child indices.
			TreeModelEvent event = new TreeModelEvent(this, getEntryPath(entry));
			for (TreeModelListener listener : listenerList) {
				listener.treeNodesChanged(event);
			}
		}

		@Override
		public void onChildInserted(SystemStateUiTreeEntry parent, int index, SystemStateUiTreeEntry child) {
			TreeModelEvent event = new TreeModelEvent(this, getEntryPath(parent), new int[] { index },
					new Object[] { child });
			for (TreeModelListener listener : listenerList) {
				listener.treeNodesInserted(event);
			}
		}

		@Override
		public void onChildRemoved(SystemStateUiTreeEntry parent, int index) {
			// The removed child is already gone from the list, so only its former index is sent
			// and the children array is empty.
			TreeModelEvent event = new TreeModelEvent(this, getEntryPath(parent), new int[] { index },
					new Object[] {});
			for (TreeModelListener listener : listenerList) {
				listener.treeNodesRemoved(event);
			}
		}

		@Override
		public void onStructureChanged(SystemStateUiTreeEntry node) {
			TreeModelEvent event = new TreeModelEvent(this, getEntryPath(node));
			for (TreeModelListener listener : listenerList) {
				listener.treeStructureChanged(event);
			}
		}
	}
}
