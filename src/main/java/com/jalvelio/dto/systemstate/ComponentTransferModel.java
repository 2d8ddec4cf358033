/*
 * Describes one component and its backup history as a record with final fields, which Jackson
 * builds through the annotated constructor and writes back through the getters. The nested
 * OnlineState and SuccessState classes carry the dates, the online one also the selection used,
 * and each sits in an Optional. The path array is copied on the way in and out, and equality and
 * hashing compare it by content.
 */
package com.jalvelio.dto.systemstate;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.time.Instant;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * One component of a system state writer: its logical path relative to the writer, its caption,
 * an error, and the last online and last successful backups. Absent optionals are left out of the
 * JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ComponentTransferModel {

    /**
     * Reasons a component can be flagged; unlike the writer-level error enum, this one also covers
     * a failed backup.
     */
    public enum Error {
        OFFLINE("offline"),
        BACKUP_FAILED("backup_failed");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        /**
         * The lower-case key, not the enum constant name, is what appears in JSON.
         */
        @JsonValue
        public String value() {
            return key;
        }
    }

    /**
     * The last backup that saw the component online, with the selection it was backed up with.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class OnlineState {

        private final Instant date;

        private final SelectionModel selectionModel;

        @JsonCreator
        public OnlineState(
                @JsonProperty("date") Instant date,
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
         * Only the date takes part in equality, as for the other features' online states.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return Objects.equals(date, ((OnlineState) o).date);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(date);
        }
    }

    /**
     * The last backup of the component that succeeded.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class SuccessState {

        private final Instant date;

        @JsonCreator
        public SuccessState(
                @JsonProperty("date") Instant date) {
            this.date = date;
        }

        public Instant getDate() {
            return date;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return Objects.equals(date, ((SuccessState) o).date);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(date);
        }
    }

    /**
     * Logical path segments of the component; arrays use identity equals, hence Arrays.equals and
     * Arrays.hashCode below.
     */
    private final String[] path;
    private final String caption;
    private final Optional<Error> error;
    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<SuccessState> lastSuccessfulBackup;

    /**
     * path and caption are required in JSON; a missing optional reads back empty, not null.
     */
    @JsonCreator
    public ComponentTransferModel(
            @JsonProperty(value = "path", required = true) String[] path,
            @JsonProperty(value = "caption", required = true) String caption,
            @JsonProperty("error") Optional<Error> error,
            @JsonProperty("lastOnlineBackup") Optional<OnlineState> lastOnlineBackup,
            @JsonProperty("lastSuccessfulBackup") Optional<SuccessState> lastSuccessfulBackup) {
        // Copies the caller's array so later changes to it do not leak in; a path given as JSON
        // null, or a null from a direct caller, throws NullPointerException at clone().
        this.path = path.clone();
        this.caption = caption;
        // Replacing a null argument with Optional.empty() keeps the getters free of null checks
        // and lets equals call error.equals and the other optionals' equals directly.
        this.error = error == null ? Optional.empty() : error;
        this.lastOnlineBackup = lastOnlineBackup == null ? Optional.empty() : lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup == null ? Optional.empty() : lastSuccessfulBackup;
    }

    /**
     * Returns a fresh copy on every call, so modifying the result leaves this component's path
     * unchanged; compare returned paths with Arrays.equals, not ==.
     */
    public String[] getPath() {
        return path.clone();
    }

    public String getCaption() {
        return caption;
    }

    public Optional<Error> getError() {
        return error;
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return lastOnlineBackup;
    }

    public Optional<SuccessState> getLastSuccessfulBackup() {
        return lastSuccessfulBackup;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ComponentTransferModel that = (ComponentTransferModel) o;
        // Paths compare element by element, so two separate arrays ["a","b"] are equal; the
        // optionals compare their contents, which for OnlineState means only its date.
        return Arrays.equals(path, that.path) && Objects.equals(caption, that.caption)
                && error.equals(that.error) && lastOnlineBackup.equals(that.lastOnlineBackup)
                && lastSuccessfulBackup.equals(that.lastSuccessfulBackup);
    }

    @Override
    public int hashCode() {
        // Folds the array's content hash into the hash of the other fields; passing the array to
        // Objects.hash would use its identity hash, and equal components could then hash
        // differently.
        return 31 * Objects.hash(caption, error, lastOnlineBackup, lastSuccessfulBackup) + Arrays.hashCode(path);
    }

    @Override
    public String toString() {
        // Arrays.toString prints the path contents; the nested state classes do not override
        // toString, so the optionals show them in Object's default class-and-hash form.
        return "ComponentTransferModel{path=" + Arrays.toString(path) + ", caption='" + caption + '\''
                + ", error=" + error + ", lastOnlineBackup=" + lastOnlineBackup
                + ", lastSuccessfulBackup=" + lastSuccessfulBackup + '}';
    }
}
