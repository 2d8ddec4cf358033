/*
 * Receives change notifications from tree entries so a tree model can turn them into Swing events;
 * index is the child's position in the parent's children list.
 */
package com.jalvelio.ui.systemstate;

interface SystemStateUiTreeCallback {
	void onStateChanged(SystemStateUiTreeEntry entry);
	void onChildInserted(SystemStateUiTreeEntry parent, int index, SystemStateUiTreeEntry child);
	void onChildRemoved(SystemStateUiTreeEntry parent, int index);
	void onStructureChanged(SystemStateUiTreeEntry node);
}
