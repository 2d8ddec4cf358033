/*
 * Leaf node for one writer. It holds its path, caption and optional error, and caches its rule
 * lazily from the shared state model, derived from the parent's rule. Forget requests go up to the
 * parent, which removes the writer. Resetting only drops the cache, with no event.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

class SystemStateUiWriter extends SystemStateUiBaseTreeEntry {

	enum State {
		NONE,
		INCLUDED,
		INCLUDED_BY_PARENT,
		INCLUDED_BY_FEATURE,
		EXCLUDED;
	}

	public enum Error {
		OFFLINE,
		BACKUP_FAILED,
		UNKNOWN
	}

	private final TreePath path;
	private final String caption;
	private final SystemStateUiSelectionStateModel stateModel;
	private final SystemStateUiImages images;
	/**
	 * An empty Optional means the writer reported no error.
	 */
	private final Optional<Error> error;

	private TreeUiRule rule;

	SystemStateUiWriter(
			TreePath path,
			String caption,
			SystemStateUiSelectionStateModel stateModel,
			SystemStateUiImages images,
			Optional<Error> error) {
		this.path = path;
		this.caption = caption;
		this.stateModel = stateModel;
		this.images = images;
		this.error = error;
	}

	@Override
	public TreePath getPath() {
		return path;
	}

	String getCaption() {
		return caption;
	}

	public Optional<Error> getError() {
		return error;
	}

	@Override
	public TreeUiRule getRule() {
		if (rule == null) {
			// Needs an attached parent; the result is cached until resetStateLocal clears it.
			rule = stateModel.getWriterSelectionState(this);
		}
		return rule;
	}

	@Override
	public boolean isClearSupported() {
		return false; // writers cannot be cleared
	}

	@Override
	public void forget() {
		// The parent does the removal, clearing this writer's stored state and detaching it.
		getParent().forget(this);
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public SystemStateUiSelectionStateModel getStateModel() {
		return stateModel;
	}

	@Override
	public List<? extends SystemStateUiTreeEntry> getChildren() {
		return Collections.emptyList();
	}

	@Override
	public void forget(SystemStateUiTreeEntry child) {
		// A writer has no children of its own, so the request is passed up to the parent.
		getParent().forget(child);
	}

	@Override
	void resetStateLocal() {
		// Unlike the root, dropping the cached rule fires no property change.
		rule = null;
	}

	UiImage getIcon() {
		return images.writer().getImage(getRule().getResult());
	}

	@Override
	public void accept(SystemStateUiTreeEntryVisitor visitor) {
		visitor.visit(this);
	}

}
