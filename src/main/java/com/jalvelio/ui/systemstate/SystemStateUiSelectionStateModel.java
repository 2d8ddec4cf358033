/*
 * Adapts the general TreeUiSelectionStateModel to system-state entries. Each call maps an entry to
 * its TreePath and delegates, and it is built with a fresh FiltersUiModel and the given root path.
 * A writer's rule is derived from its parent's rule, which is why the root must be resolvable
 * first.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.ui.filters.FiltersUiModel;
import com.jalvelio.ui.model.IncludeAllStrategy;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.model.TreeUiSelectionStateModel;

class SystemStateUiSelectionStateModel {

	private final TreeUiSelectionStateModel stateModel;

	SystemStateUiSelectionStateModel(TreePath rootPath, IncludeAllStrategy includeAllStrategy) {
		stateModel = new TreeUiSelectionStateModel(new FiltersUiModel(), rootPath, includeAllStrategy);
	}

	public void setEditor(BasicLayeredSelectionModelEditor editor) {
		stateModel.setEditor(editor);
	}

	public void reset() {
		stateModel.reset();
	}

	TreeUiRule getRootSelectionState() {
		return stateModel.getRootRule();
	}

	/**
	 * The writer must already be attached to a parent. Its rule is computed from the parent's rule
	 * plus its own path, so calling parent.getRule may first compute and cache the root's rule.
	 */
	TreeUiRule getWriterSelectionState(SystemStateUiWriter writer) {
		SystemStateUiTreeEntry parent = writer.getParent();
		return stateModel.getNodeRule(parent.getRule(), writer.getPath());
	}

	public void include(SystemStateUiTreeEntry entry) {
		stateModel.includeNode(entry.getPath());
	}

	public void exclude(SystemStateUiTreeEntry entry) {
		stateModel.excludeNode(entry.getPath());
	}

	public void removeRule(SystemStateUiTreeEntry entry) {
		stateModel.removeNodeRule(entry.getPath());
	}

	public void clear(SystemStateUiTreeEntry entry) {
		stateModel.clearNode(entry.getPath());
	}
}
