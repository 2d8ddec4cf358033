/*
 * Immutable record of one mailbox database: its path, caption, active flag, optional error and
 * backup times. Changes go through the error, lastOnlineBackup and lastSuccessfulBackup copy
 * methods, each returning a new instance with one field replaced. During a refresh, merge decides
 * whether the database survives, and uses the selection model to keep a selected database that
 * disappeared, marked OFFLINE. Equality and hash cover all six fields.
 */
package com.jalvelio.exchange.model;

import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.selection.SelectionModel;
import com.jalvelio.selection.SelectionNode;
import com.jalvelio.selection.basic.BasicSelectionModel;

import jakarta.annotation.Nonnull;

import java.time.Instant;
import java.util.Optional;

public class ExchangeMailboxDatabase {

    public enum Error {
        OFFLINE,
        BACKUP_FAILED
    }

    /**
     * Pairs a backup time with a selection model; equality and hash use only the date, so two
     * states with the same instant compare equal whatever their selection models hold.
     */
    public static class OnlineState {
        private final Instant date;
        private final BasicSelectionModel selectionModel;

        public OnlineState(Instant date, BasicSelectionModel selectionModel) {
            this.date = date;
            this.selectionModel = selectionModel;
        }

        public Instant getDate() {
            return date;
        }

        public BasicSelectionModel getSelectionModel() {
            return selectionModel;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OnlineState that = (OnlineState) o;

            return date.equals(that.date);
        }

        @Override
        public int hashCode() {
            return date.hashCode();
        }

    }

    private final ExchangeMailboxDatabasePath path;
    private final String caption;
    private final boolean active;
    private final Optional<Error> error;
    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<Instant> lastSuccessfulBackup;

    public ExchangeMailboxDatabase(@Nonnull ExchangeMailboxDatabasePath path, boolean active,
            @Nonnull String caption, @Nonnull Optional<Error> error, @Nonnull Optional<OnlineState> lastOnlineBackup, @Nonnull Optional<Instant> lastSuccessfulBackup) {

        this.path = path;
        this.caption = caption;
        this.active = active;
        this.error = error;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    public String getCaption() {
        return caption;
    }

    public ExchangeMailboxDatabasePath getPath() {
        return path;
    }

    /**
     * Prefixes the tree path with the active or passive VSS root, chosen by this database's active
     * flag.
     */
    public TreePath getVssPath() {
        return path.getVssPath(active);
    }

    public boolean isActive() {
        return active;
    }

    public Optional<Error> getError() {
        return error;
    }

    /**
     * Returns a copy with only the error replaced; this instance is unchanged.
     */
    public ExchangeMailboxDatabase error(Optional<Error> error) {
        return new ExchangeMailboxDatabase(path, active, caption, error, lastOnlineBackup, lastSuccessfulBackup);
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return lastOnlineBackup;
    }

    public ExchangeMailboxDatabase lastOnlineBackup(Optional<OnlineState> lastOnlineBackup) {
        return new ExchangeMailboxDatabase(path, active, caption, error, lastOnlineBackup, lastSuccessfulBackup);
    }

    public Optional<Instant> getLastSuccessfulBackup() {
        return lastSuccessfulBackup;
    }

    public ExchangeMailboxDatabase lastSuccessfulBackup(Optional<Instant> lastSuccessfulBackup) {
        return new ExchangeMailboxDatabase(path, active, caption, error, lastOnlineBackup, lastSuccessfulBackup);
    }

    /**
     * True when the selection model reports a state for the node built from this database's
     * selection path; the state's value itself is not inspected.
     */
    boolean hasSelection(SelectionModel selectionModel) {
        return selectionModel.getSelectionState(new SelectionNode(path.toSelectionPath())).isPresent();
    }

    /**
     * Called with the freshly discovered counterpart, if any. A present new database wins
     * wholesale with its error cleared, so none of this instance's fields carry over. Example: a
     * selected database missing from the new scan comes back as this copy with error OFFLINE,
     * while an unselected missing one yields empty and is dropped.
     */
    Optional<ExchangeMailboxDatabase> merge(SelectionModel selectionModel, Optional<ExchangeMailboxDatabase> newDatabase) {
        if (newDatabase.isPresent()) {
            return Optional.of(newDatabase.get().error(Optional.empty()));
        } else if (hasSelection(selectionModel)) {
            return Optional.of(error(Optional.of(Error.OFFLINE)));
        } else {
            return Optional.empty();
        }
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExchangeMailboxDatabase that = (ExchangeMailboxDatabase) o;

        if (active != that.active) return false;
        if (!path.equals(that.path)) return false;
        if (!caption.equals(that.caption)) return false;
        if (!error.equals(that.error)) return false;
        if (!lastOnlineBackup.equals(that.lastOnlineBackup)) return false;
        return lastSuccessfulBackup.equals(that.lastSuccessfulBackup);

    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects always get equal
        // hashes.
        int result = path.hashCode();
        result = 31 * result + caption.hashCode();
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + error.hashCode();
        result = 31 * result + lastOnlineBackup.hashCode();
        result = 31 * result + lastSuccessfulBackup.hashCode();
        return result;
    }
}
