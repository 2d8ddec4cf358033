/*
 * Holds the root of the SQL selection tree: a list of server nodes, the selection state model
 * shared with them, the images, a read-only flag and an optional offline-mode property. The root's
 * rule is computed from the state model on first use and cached. resetStateLocal clears the cache
 * and notifies any listeners registered for the "rule" property, so the next getRule recomputes
 * it. Removing a child through forget(child) clears its stored selection, detaches it and fires a
 * child-removed notification.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;
import com.jalvelio.ui.vss.VssUiOfflineModeProperty;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Optional;

/** Local mutable model of the entire user selection. */
public class SqlUiRoot extends SqlUiBaseTreeEntry implements SqlUiModel {

    /**
     * Property name used when the cached rule changes; listeners must register under this name to
     * receive those events.
     */
    static final String RULE_PROPERTY_NAME = "rule";

    private final SqlUiSelectionStateModel stateModel;
    private final SqlUiImages images;
    private final List<SqlUiServer> children;
    /**
     * Empty path built once at construction and returned by every getPath call, so the root sits
     * above every server path.
     */
    private final TreePath empty;
    private final boolean readOnly;
    private final VssUiOfflineModeProperty.ToSettable offlineModeProperty;
    /**
     * Cached root rule; null means not computed yet or reset since the last computation.
     */
    private TreeUiRule rule;
    /**
     * Created on the first listener registration; until then setRule changes the field without
     * firing anything.
     */
    private PropertyChangeSupport changeSupport;

    SqlUiRoot(SqlUiSelectionStateModel stateModel, SqlUiImages images, List<SqlUiServer> children, boolean readOnly) {
        // With no offline-mode property, getOfflineModeProperty returns an empty Optional.
        this(stateModel,images,children,readOnly,null);
    }

    SqlUiRoot(SqlUiSelectionStateModel stateModel, SqlUiImages images, List<SqlUiServer> children, boolean readOnly, VssUiOfflineModeProperty.ToSettable offlineModeProperty) {
        this.images = images;
        this.children = children;
        this.stateModel = stateModel;
        this.readOnly = readOnly;
        this.offlineModeProperty = offlineModeProperty;
        this.empty = new TreePathFactory(false).create();
    }

    @Override
    public boolean isLeaf() {
        return children.isEmpty();
    }

    @Override
    public TreePath getPath() {
        return empty;
    }

    @Override
    public TreeUiRule getRule() {
        // Going through setRule rather than assigning directly lets listeners see the change from
        // null to the freshly computed rule.
        if(rule == null) {
            setRule(stateModel.getRootSelectionState());
        }
        return rule;
    }

    @Override
    void resetStateLocal() {
        // Firing with null as the new value tells listeners the rule was dropped, so they can ask
        // for it again.
        setRule(null);
    }

    private void setRule(TreeUiRule newRule) {
        TreeUiRule oldRule = this.rule;
        this.rule = newRule;
        if(changeSupport != null) {
            changeSupport.firePropertyChange(RULE_PROPERTY_NAME,oldRule,newRule);
        }
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if(changeSupport == null) {
            changeSupport = new PropertyChangeSupport(this);
        }
        changeSupport.addPropertyChangeListener(propertyName,listener);
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public List<? extends SqlUiTreeEntry> getChildren() {
        return children;
    }

    @Override
    public void forget() {
        // The root is never removed from a parent; only its children can be forgotten, through
        // forget(child).
        throw new UnsupportedOperationException("No 'forget' support for root node");
    }

    @Override
    public void forget(SqlUiTreeEntry child) {
        // indexOf relies on equals; an entry that is not a direct child leaves the tree and state
        // model untouched.
        int idx = children.indexOf(child);
        if(idx >= 0) {
            // The cached root rule is dropped first, so the next getRule reads the state after the
            // child's selection has been cleared.
            resetStateLocal();
            stateModel.clear(child);
            children.remove(idx);
            // Detaching after removal stops the child from referring to this root, and
            // fireChildRemoved gets the index the child had before removal.
            child.treeAttach(null,null);
            fireChildRemoved(idx);
        }
    }

    @Override
    public void accept(SqlUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    SqlUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    UiImage getIcon() {
        // Computes the rule if needed, so the icon always matches the current selection result.
        return images.root().getImage(getRule().getResult());
    }

    @Override
    public List<SqlUiServer> getServers() {
        return children;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    public UiImage getTabIcon() {
        return images.mode().getImage(getRule().getResult());
    }

    @Override
    public Optional<VssUiOfflineModeProperty.ToSettable> getOfflineModeProperty() {
        return Optional.ofNullable(offlineModeProperty);
    }
}
