/*
 * Holds the root node of the system-state selection tree. It owns the list of writer children and
 * works out its own TreeUiRule lazily from the shared selection-state model. Property listeners
 * hear about rule changes, and the renderers pick icons from the rule's result. Forgetting a child
 * clears that child's stored state, removes it from the list, detaches it and tells the tree which
 * index it occupied. The cached rule is reset to null and worked out again on the next getRule
 * call.
 */
package com.jalvelio.ui.systemstate;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;

public class SystemStateUiRoot extends SystemStateUiBaseTreeEntry implements SystemStateUiModel {

	public static final String RULE_PROPERTY_NAME = "rule";

	private final SystemStateUiSelectionStateModel stateModel;
	private final boolean readOnly;
	private final SystemStateUiImages images;
	private final TreePath path;
	private final List<SystemStateUiWriter> writers;

	/**
	 * A null rule means it has not been computed yet or has been invalidated; getRule fills it
	 * again.
	 */
	private TreeUiRule rule;
	/**
	 * Created only when the first listener registers, so setRule fires nothing until someone
	 * listens.
	 */
	private PropertyChangeSupport changeSupport;

	SystemStateUiRoot(
			TreePath path,
			SystemStateUiImages images,
			SystemStateUiSelectionStateModel stateModel,
			boolean readOnly,
			List<SystemStateUiWriter> writers) {
		this.path = path;
		this.images = images;
		this.stateModel = stateModel;
		this.readOnly = readOnly;
		this.writers = writers;
	}

	@Override
	public boolean isLeaf() {
		return writers.isEmpty();
	}

	@Override
	public TreePath getPath() {
		return path;
	}

	@Override
	public List<SystemStateUiWriter> getChildren() {
		return writers;
	}

	@Override
	public TreeUiRule getRule() {
		if (rule == null) {
			// Going through setRule means the recomputed rule is also announced as a change from
			// null, so listeners such as the tab icon see the fresh value.
			setRule(stateModel.getRootSelectionState());
		}
		return rule;
	}

	@Override
	public void resetStateLocal() {
		// Fires old-rule-to-null, so a listener that reads getRule in response triggers a
		// recompute.
		setRule(null);
	}

	private void setRule(TreeUiRule newRule) {
		TreeUiRule oldRule = rule;
		rule = newRule;
		if (changeSupport != null) {
			changeSupport.firePropertyChange(RULE_PROPERTY_NAME, oldRule, newRule);
		}
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	@Override
	public boolean isClearSupported() {
		return true;
	}

	@Override
	public void forget() {
		stateModel.clear(this);
		resetState();
	}

	@Override
	public void forget(SystemStateUiTreeEntry child) {
		// The index is looked up with equals; a child that is not in the list is ignored without
		// any effect.
		int index = writers.indexOf(child);
		if (index >= 0) {
			// The index is captured before removal so fireChildRemoved reports the position the
			// child held. The root's own cached rule is dropped so it is worked out again after
			// the child's state is cleared.
			resetStateLocal();
			stateModel.clear(child);
			writers.remove(index);
			child.treeAttach(null, null);
			fireChildRemoved(index);
		}
	}

	@Override
	public boolean isReadOnly() {
		return readOnly;
	}

	UiImage getIcon() {
		return images.rootModel().getImage(getRule().getResult());
	}

	UiImage getTabIcon() {
		return images.mode().getImage(getRule().getResult());
	}

	@Override
	SystemStateUiSelectionStateModel getStateModel() {
		return stateModel;
	}

	@Override
	public void accept(SystemStateUiTreeEntryVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean noComponentsSelected() {
		// check if some components are selected, if so return false
		for (SystemStateUiWriter writer : getChildren()) {
			TreeUiRule rule = writer.getRule();
			if (rule.isUserIncluded() || rule.isUserExcluded()) {
				return false;
			}
		}
		return true;
	}
}
