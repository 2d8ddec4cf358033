/*
 * Jackson model for one SQL database's backup status: a name, an optional error code, an
 * offline-support flag and optional records of the last online and last successful backups. The
 * nested enum serializes to lowercase keys, and the two nested state classes compare by date
 * alone. That date-only comparison feeds into this class's equals, hashCode and any set or map
 * holding these objects.
 */
package com.jalvelio.dto.sql;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

public class SqlDatabase {

    public enum Error {
        OFFLINE("offline"),
        BACKUP_FAILED("backup_failed"),
        MASTER_NOT_RESTORABLE("master_not_restorable"),
        SERVER_NAME_CHANGED("server_name_changed");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        @JsonValue
        public String value() {
            return key;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class OnlineState {
        private final Instant date;
        private final SelectionModel selectionModel;

        @JsonCreator
        public OnlineState(@JsonProperty("date") Instant date,
                           @JsonProperty("selectionModel") SelectionModel selectionModel) {
            this.date = date;
            this.selectionModel = selectionModel;
        }

        public Instant getDate() {
            return date;
        }

        public SelectionModel getSelectionModel() {
            return selectionModel;
        }

        /**
         * Equality uses only the date, so two online states with the same date but different
         * selection models count as equal. This also affects SqlDatabase.equals, which compares
         * these through Optional.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            OnlineState that = (OnlineState) o;
            return date.equals(that.date);
        }

        /**
         * Hashes only the date, which matches equals.
         */
        @Override
        public int hashCode() {
            return date.hashCode();
        }
    }

    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class SuccessState {
        private final Instant date;

        @JsonCreator
        public SuccessState(@JsonProperty("date") Instant date) {
            this.date = date;
        }

        public Instant getDate() {
            return date;
        }

        /**
         * Compares by date, the only field this class holds.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SuccessState that = (SuccessState) o;
            return date.equals(that.date);
        }

        @Override
        public int hashCode() {
            return date.hashCode();
        }
    }

    private final String name;

    private final Optional<Error> error;

    /**
     * NON_DEFAULT leaves the flag out of the output when it is false, so only true is written.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private final boolean offlineSupported;

    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<SuccessState> lastSuccessfulBackup;

    /**
     * Only the name is marked required; the other properties may be missing from incoming JSON.
     */
    @JsonCreator
    public SqlDatabase(@JsonProperty(value = "name", required = true) String name,
                       @JsonProperty("error") Optional<Error> error,
                       @JsonProperty("offlineSupported") boolean offlineSupported,
                       @JsonProperty("lastOnlineBackup") Optional<OnlineState> lastOnlineBackup,
                       @JsonProperty("lastSuccessfulBackup") Optional<SuccessState> lastSuccessfulBackup) {
        this.name = name;
        this.error = error;
        this.offlineSupported = offlineSupported;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    public String getName() {
        return name;
    }

    public Optional<Error> getError() {
        return error;
    }

    public boolean isOfflineSupported() {
        return offlineSupported;
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return lastOnlineBackup;
    }

    public Optional<SuccessState> getLastSuccessfulBackup() {
        return lastSuccessfulBackup;
    }

    /**
     * Declared final so no subclass can change equality. The instanceof pattern also rejects null.
     * Backup states compare through Optional.equals, which delegates to the date-only equals of
     * the nested classes.
     */
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SqlDatabase that)) return false;

        return offlineSupported == that.offlineSupported
                && Objects.equals(name, that.name)
                && Objects.equals(error, that.error)
                && Objects.equals(lastOnlineBackup, that.lastOnlineBackup)
                && Objects.equals(lastSuccessfulBackup, that.lastSuccessfulBackup);
    }

    /**
     * Hashes the same five fields that equals compares, so equal databases always hash alike.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(name, error, offlineSupported, lastOnlineBackup, lastSuccessfulBackup);
    }
}
