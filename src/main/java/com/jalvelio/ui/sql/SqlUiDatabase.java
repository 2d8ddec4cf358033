/*
 * Leaf entry of the SQL tree for one database under an instance. It has no children. It asks the
 * shared selection state model for its rule only when first needed and keeps it until
 * resetStateLocal clears it. Its icon comes from the database image set, chosen by that rule's
 * result. The owning SqlUiInstance constructor sets the instance back-reference.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

class SqlUiDatabase extends SqlUiBaseTreeEntry {

    /**
     * Reason shown after the database name by the renderer; an empty Optional means the database
     * has no error.
     */
    enum Error {
        OFFLINE,
        BACKUP_FAILED,
        MASTER_NOT_RESTORABLE,
        SERVER_NAME_CHANGED,
        UNKNOWN
    }

    private final TreePath path;
    private final SqlUiSelectionStateModel stateModel;
    private final SqlUiImages images;
    private final Optional<Error> error;
    /**
     * Cached rule; null means not yet computed or cleared by a reset.
     */
    private TreeUiRule rule;
    private SqlUiInstance instance;

    SqlUiDatabase(TreePath path, SqlUiSelectionStateModel stateModel, SqlUiImages images, Optional<Error> error) {
        this.path = path;
        this.stateModel = stateModel;
        this.images = images;
        this.error = error;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public SqlUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    @Override
    public List<? extends SqlUiTreeEntry> getChildren() {
        return Collections.emptyList();
    }

    @Override
    void resetStateLocal() {
        rule = null;
    }

    SqlUiInstance getInstance() {
        return instance;
    }

    void setInstance(SqlUiInstance instance) {
        this.instance = instance;
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    public String getName() {
        return path.getName();
    }

    public Optional<Error> getError() {
        return error;
    }

    @Override
    public TreeUiRule getRule() {
        if (rule == null) {
            rule = stateModel.getDatabaseSelectionState(this);
        }
        return rule;
    }

    @Override
    public boolean isClearSupported() {
        return false;
    }

    /**
     * Delegates to the parent, which clears the rules, detaches this entry and fires the removal.
     * With no parent attached this throws NullPointerException.
     */
    @Override
    public void forget() {
        SqlUiTreeEntry parent = getParent();
        parent.forget(this);
    }

    @Override
    public void forget(SqlUiTreeEntry child) {
        // leaf node
    }

    /**
     * Calling getRule here fills the cache if it was reset, so the icon always reflects the
     * current state model.
     */
    UiImage getIcon() {
        return images.database().getImage(getRule().getResult());
    }

    @Override
    public void accept(SqlUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }
}
