/*
 * Contract shared by root and writer nodes. It covers navigation by parent, children and path, a
 * cached rule with reset, selection commands, removal through forget, attachment to a parent and
 * callback, and visitor dispatch for rendering.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;

interface SystemStateUiTreeEntry {
	SystemStateUiTreeEntry getParent();
	void resetState();
	boolean isLeaf();
	TreePath getPath();
	List<? extends SystemStateUiTreeEntry> getChildren();
	TreeUiRule getRule();
	void include();
	void exclude();
	void remove();
	boolean isClearSupported();
	void clear();
	void forget();
	void forget(SystemStateUiTreeEntry entry);
	void treeAttach(SystemStateUiTreeEntry parent, SystemStateUiTreeCallback callback);
	void accept(SystemStateUiTreeEntryVisitor visitor);
}
