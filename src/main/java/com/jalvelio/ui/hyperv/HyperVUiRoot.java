/*
 * The top node of the Hyper-V tree, holding at most one server as its only child and a selection
 * rule for the whole tree. The rule is computed lazily from the state model and then cached.
 * resetStateLocal clears the rule, and the next getRule recomputes it; each change is reported to
 * listeners registered for the rule property. Icons follow the result of that rule, and the root
 * cannot be forgotten.
 */
package com.jalvelio.ui.hyperv;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The root node of the Hyper-V tree in the GUI.
 *
 */
public class HyperVUiRoot extends HyperVUiBaseTreeEntry implements HyperVUiModel {

    static final String RULE_PROPERTY_NAME = "rule";

    private final HyperVUiSelectionStateModel stateModel;
    private final HyperVUiImages images;
    private final Optional<HyperVUiServer> server;
    private final TreePath empty;
    private final boolean readOnly;
    private TreeUiRule rule;
    private PropertyChangeSupport changeSupport;

    HyperVUiRoot(HyperVUiSelectionStateModel stateModel, HyperVUiImages images, Optional<HyperVUiServer> server,
        boolean readOnly) {
        this.stateModel = stateModel;
        this.images = images;
        this.server = server;
        this.readOnly = readOnly;
        // The root's path is the empty path, created once per root.
        this.empty = new TreePathFactory(false).create();
    }

    @Override
    public boolean isLeaf() {
        return !server.isPresent();
    }

    @Override
    public TreePath getPath() {
        return empty;
    }

    @Override
    public TreeUiRule getRule() {
        // Computed on first access or after resetStateLocal; setRule then notifies listeners of
        // the change from null to the new rule.
        if (rule == null) {
            setRule(stateModel.getRootSelectionState());
        }
        return rule;
    }

    @Override
    public void resetStateLocal() {
        setRule(null);
    }

    private void setRule(TreeUiRule newRule) {
        TreeUiRule oldRule = this.rule;
        this.rule = newRule;
        // Change support exists only after a listener is added, so changes before that fire
        // nothing. PropertyChangeSupport also skips the event when the old and new rules are equal
        // and non-null.
        if (this.changeSupport != null) {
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
    public List<? extends HyperVUiTreeEntry> getChildren() {
        // The root has zero or one child, which matches isLeaf.
        return server.isPresent() ? Collections.singletonList(server.get()) : Collections.emptyList();
    }

    @Override
    public void forget() {
        throw new UnsupportedOperationException("No 'forget' support for root node");
    }

    @Override
    public void forget(HyperVUiTreeEntry child) {
        throw new UnsupportedOperationException("No 'forget' support for root node");
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public Optional<HyperVUiServer> getServer() {
        return server;
    }

    UiImage getIcon() {
        // The icon reflects the current rule's result, and reading it triggers the lazy rule
        // computation.
        return images.server().getImage(getRule().getResult());
    }

    UiImage getTabIcon() {
        return images.mode().getImage(getRule().getResult());
    }

    @Override
    HyperVUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    @Override
    public void accept(HyperVUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }
}
