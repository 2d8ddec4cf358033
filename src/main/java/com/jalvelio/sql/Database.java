/*
 * Holds one database entry of the SQL tree: its path, an optional error flag, whether offline mode
 * is supported, and the state of its last online and last successful backup. Every field except
 * the error is final, so each lowercase method named after a field returns a new Database with
 * only that value replaced, while setError changes the error in place. Equality and hashing rest
 * on the path alone, so two entries with different error or backup state still count as equal.
 */
package com.jalvelio.sql;

import com.jalvelio.selection.basic.BasicSelectionModel;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public class Database {

    private final SqlDatabasePath path;
    /**
     * Not final, because setError can replace it after construction; the other setters leave this
     * object alone and build new ones instead.
     */
    private Optional<Error> error;
    private final boolean offlineSupported;
    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<Instant> lastSuccessfulBackup;

    /**
     * Each constant carries a lowercase key returned by value(); for example BACKUP_FAILED gives
     * "backup_failed".
     */
    public enum Error {
        OFFLINE("offline"),
        BACKUP_FAILED("backup_failed"),
        MASTER_NOT_RESTORABLE("master_not_restorable"),
        SERVER_NAME_CHANGED("server_name_changed");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        public String value() {
            return key;
        }
    }

    /**
     * Pairs a backup time with a selection model; equals and hashCode compare only the date, so
     * two states at the same instant with different selections are equal.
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
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            OnlineState that = (OnlineState) o;
            return date.equals(that.date);
        }

        @Override
        public int hashCode() {
            return date.hashCode();
        }
    }

    public Database(SqlDatabasePath path, Optional<Error> error, boolean offlineSupported, Optional<OnlineState> lastOnlineBackup, Optional<Instant> lastSuccessfulBackup) {
        this.path = path;
        this.error = error;
        this.offlineSupported = offlineSupported;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    /**
     * The copy holds the same path, Optional and OnlineState references, but a later setError on
     * the copy only reassigns the copy's own field and does not affect this object.
     */
    public Database copy() {
        return new Database(path, error, offlineSupported, lastOnlineBackup, lastSuccessfulBackup);
    }

    public SqlDatabasePath getPath() {
        return path;
    }

    public Database path(SqlDatabasePath path) {
        return new Database(path, error, offlineSupported, lastOnlineBackup, lastSuccessfulBackup);
    }

    public String getName() {
        return path.getName();
    }

    /**
     * Compares the name ignoring case, so "MASTER" and "Master" are both treated as the master
     * database.
     */
    public boolean isMaster() {
        return "master".equalsIgnoreCase(getName());
    }

    public Optional<Error> getError() {
        return error;
    }

    public void setError(Optional<Error> error) {
        this.error = error;
    }

    public Database error(Optional<Error> error) {
        return new Database(path, error, offlineSupported, lastOnlineBackup, lastSuccessfulBackup);
    }

    public boolean isOfflineSupported() {
        return offlineSupported;
    }

    public Database offlineSupported(boolean offlineSupport) {
        return new Database(path, error, offlineSupport, lastOnlineBackup, lastSuccessfulBackup);
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return lastOnlineBackup;
    }

    public Database lastOnlineBackup(Optional<OnlineState> lastOnlineBackup) {
        return new Database(path, error, offlineSupported, lastOnlineBackup, lastSuccessfulBackup);
    }

    public Optional<Instant> getLastSuccessfulBackup() {
        return lastSuccessfulBackup;
    }

    public Database lastSuccessfulBackup(Optional<Instant> lastSuccessfulBackup) {
        return new Database(path, error, offlineSupported, lastOnlineBackup, lastSuccessfulBackup);
    }

    /**
     * Delegates wholly to the transform, which may return empty to drop this database from its
     * parent instance.
     */
    public Optional<Database> transform(SqlEntityTransform transform) {
        return transform.apply(this);
    }

    /**
     * Returns empty when the given path equals this one and otherwise this same object; callers
     * filter out the empty results to remove a database from a list.
     */
    public Optional<Database> forget(SqlDatabasePath databasePath) {
        if (path.equals(databasePath)) {
            return Optional.empty();
        }

        return Optional.of(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Database database = (Database) o;
        return Objects.equals(path, database.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path);
    }
}
