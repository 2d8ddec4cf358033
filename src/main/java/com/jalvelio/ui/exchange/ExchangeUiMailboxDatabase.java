/*
 * Leaf tree entry for one mailbox database on an Exchange server. Its path, caption, active flag
 * and optional error are fixed at construction. The rule comes from the shared state model the
 * first time it is read and is cached until resetStateLocal clears it. The icon is derived from
 * that rule's result, and forgetting is delegated to the owning server.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

class ExchangeUiMailboxDatabase extends ExchangeUiBaseTreeEntry {

    enum State {
        NONE,
        INCLUDED,
        INCLUDED_BY_PARENT,
        INCLUDED_BY_FEATURE,
        EXCLUDED
    }

    public enum Error {
        OFFLINE,

        BACKUP_FAILED,

        UNKNOWN;
    }

    private final TreePath path;
    private final String caption;
    private final boolean active;
    private final ExchangeUiSelectionStateModel stateModel;
    private final ExchangeUiImages images;
    /**
     * Empty when the database has no error to report.
     */
    private final Optional<Error> error;

    private TreeUiRule rule;
    /**
     * Set after construction by setServer; both forget methods need it, so calling them before it
     * is set throws NullPointerException.
     */
    private ExchangeUiServer server;

    ExchangeUiMailboxDatabase(
            TreePath path,
            String name,
            boolean active,
            ExchangeUiSelectionStateModel stateModel,
            ExchangeUiImages images,
            Optional<Error> error) {
        this.path = path;
        this.caption = name;
        this.active = active;
        this.stateModel = stateModel;
        this.images = images;
        this.error = error;
    }

    ExchangeUiServer getServer() {
        return server;
    }

    void setServer(ExchangeUiServer server) {
        this.server = server;
    }

    @Override
    public TreePath getPath() {
        return path;
    }

    String getCaption() {
        return caption;
    }

    public boolean isActive() {
        return active;
    }

    public Optional<Error> getError() {
        return error;
    }

    @Override
    public TreeUiRule getRule() {
        // null means stale: the rule is recomputed from the state model after every
        // resetStateLocal.
        if (rule == null)
            rule = stateModel.getMailboxDatabaseSelectionState(this);

        return rule;
    }

    @Override
    public boolean isClearSupported() {
        // Always false for databases, so clearing rules is not offered for them.
        return false;
    }

    @Override
    public void forget() {
        server.forget(this);
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public ExchangeUiSelectionStateModel getStateModel() {
        return stateModel;
    }

    @Override
    public List<? extends ExchangeUiTreeEntry> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public void forget(ExchangeUiTreeEntry child) {
        // Passed to the server like forget(), even though a database has no children of its own.
        server.forget(child);
    }

    @Override
    void resetStateLocal() {
        rule = null;
    }

    UiImage getIcon() {
        // Uses the mailbox database image set; for example, a USER rule with an excluded result
        // gives EXCHANGE_MAILBOX_DATABASE_USER_EXCLUDED.
        return images.mailboxDatabase().getImage(getRule().getResult());
    }

    @Override
    public void accept(ExchangeUiTreeEntryVisitor visitor) {
        visitor.visit(this);
    }

}
