/*
 * Tree entry for one SQL instance, whose children are database leaves. The constructor sets each
 * database's back-reference to this instance, while the server back-reference is set from outside
 * through setServer. Its rule is fetched from the shared state model on first use and cached until
 * a reset. forget(child) removes a database from the list, clears its rules, detaches it and
 * reports the removal index upward.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.List;
import java.util.Optional;

class SqlUiInstance extends SqlUiBaseTreeEntry {

    enum Error {
        OFFLINE,
        UNKNOWN
    }

    private final TreePath path;
    private final SqlUiImages images;
    /**
     * Kept as the live child list and changed by forget, so it must be modifiable. The caller's
     * list is not copied.
     */
    private final List<SqlUiDatabase> databases;
    private final SqlUiSelectionStateModel stateModel;
    private final Optional<Error> error;
    private SqlUiServer server;
    private TreeUiRule rule;

    public SqlUiInstance(TreePath path, SqlUiSelectionStateModel stateModel, SqlUiImages images, List<SqlUiDatabase> databases, Optional<Error> error) {
        this.path = path;
        this.stateModel = stateModel;
        this.images = images;
        this.databases = databases;
        this.error = error;
        for (SqlUiDatabase database : databases) {
            database.setInstance(this);
        }
    }

    public SqlUiServer getServer() {
        return server;
    }

    void setServer(SqlUiServer server) {
        this.server = server;
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    public String getName() {
        return path.getName();
    }

    @Override
    public List<SqlUiDatabase> getChildren() {
        return databases;
    }

    public Optional<Error> getError() {
        return error;
    }

    @Override
    public TreeUiRule getRule() {
        if (rule == null) {
            rule = stateModel.getInstanceSelectionState(this);
        }
        return rule;
    }

    @Override
    public boolean isClearSupported() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        // An instance with no databases is drawn as a leaf, including after every database has
        // been forgotten.
        return databases.isEmpty();
    }

    @Override
    public SqlUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    @Override
    public void forget() {
        SqlUiTreeEntry parent = getParent();
        parent.forget(this);
    }

    @Override
    public void forget(SqlUiTreeEntry child) {
        // indexOf compares with equals. A child not in the list gives -1 and is ignored.
        int index = databases.indexOf(child);
        if (index >= 0) {
            // Order matters: the cache and the child's rules are cleared while the child is still
            // attached. Then the child leaves the list and is detached. Only then is the removal
            // fired, so listeners already see the shortened list at that index.
            resetStateLocal();
            stateModel.clear(child);
            databases.remove(index);
            // Attaching with a null parent and callback leaves the child's callback empty, so it
            // no longer relays events to this instance.
            child.treeAttach(null, null);
            fireChildRemoved(index);
        }
    }

    @Override
    void resetStateLocal() {
        rule = null;
    }

    UiImage getIcon() {
        return images.instance().getImage(getRule().getResult());
    }

    @Override
    public void accept(SqlUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }
}
