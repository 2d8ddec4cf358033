/*
 * Immutable JSON-mapped description of one mailbox database: an identifier, a caption, an active
 * flag, an optional error code and optional records of the last online and the last successful
 * backup. Jackson builds instances through the annotated constructor, and NON_EMPTY inclusion
 * leaves empty values out of the output. The two nested state classes each hold a backup
 * timestamp. The outer equals and hashCode combine all six fields, so two databases match only
 * when every part matches, including those nested states.
 */
package com.jalvelio.dto.exchange;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.time.Instant;
import java.util.Optional;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ExchangeMailboxDatabase {

    private final String id;
    private final String caption;
    private final boolean active;

    /**
     * Absent when no error applies; when present, it is written as the enum's key string rather
     * than its constant name.
     */
    private final Optional<Error> error;

    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<SuccessState> lastSuccessfulBackup;


    public enum Error {
        OFFLINE ("offline"),
        BACKUP_FAILED ("backup_failed");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        @JsonValue
        public String value() {
            return key;
        }

    }

    /**
     * Holds the timestamp of the last online backup together with a selection model.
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
         * Equality and hash use only the date, so two states with the same date but different
         * selection models compare equal. The date must be non-null, because both methods
         * dereference it.
         */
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

    /**
     * Holds only the timestamp of the last successful backup; equality and hash follow that date
     * alone.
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
            SuccessState that = (SuccessState) o;
            return date.equals(that.date);
        }

        @Override
        public int hashCode() {
            return date.hashCode();
        }
    }

    /**
     * Jackson treats id and caption as required properties; the Optional parameters are stored
     * exactly as passed.
     */
    @JsonCreator
    public ExchangeMailboxDatabase(
            @JsonProperty(value = "id", required = true) String id,
            @JsonProperty(value = "caption", required = true) String caption,
            @JsonProperty("active") boolean active,
            @JsonProperty("error") Optional<Error> error,
            @JsonProperty("lastOnlineBackup") Optional<OnlineState> lastOnlineBackup,
            @JsonProperty("lastSuccessfulBackup") Optional<SuccessState> lastSuccessfulBackup) {
        this.id = id;
        this.caption = caption;
        this.active = active;
        this.error = error;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isActive() {
        return active;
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

    /**
     * Primitives are compared first, then each reference field with equals, so every reference
     * field must be non-null here.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExchangeMailboxDatabase that = (ExchangeMailboxDatabase) o;

        if (active != that.active) return false;
        if (!id.equals(that.id)) return false;
        if (!caption.equals(that.caption)) return false;
        if (!error.equals(that.error)) return false;
        if (!lastOnlineBackup.equals(that.lastOnlineBackup)) return false;
        return lastSuccessfulBackup.equals(that.lastSuccessfulBackup);
    }

    /**
     * Combines the same six fields that equals compares with the 31 multiplier, which keeps the
     * hash consistent with equals; active contributes 1 or 0.
     */
    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + caption.hashCode();
        result = 31 * result + (active ? 1 : 0);
        result = 31 * result + error.hashCode();
        result = 31 * result + lastOnlineBackup.hashCode();
        result = 31 * result + lastSuccessfulBackup.hashCode();
        return result;
    }
}
