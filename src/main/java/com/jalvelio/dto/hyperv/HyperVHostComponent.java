/*
 * Describes the backup state of one host component as a value bound by Jackson: a required id, an
 * optional error code, and optional records of the last online and last successful backup. Both
 * nested state classes carry a backup date, and the online one also carries a SelectionModel.
 * Equality and hashing go from the outer object into the Optional fields and then into the nested
 * classes, whose own equality rests on the date alone.
 */
package com.jalvelio.dto.hyperv;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.time.Instant;
import java.util.Optional;

@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class HyperVHostComponent {
    private final String id;
    private final Optional<Error> error;
    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<SuccessState> lastSuccessfulBackup;

    public enum Error {
        OFFLINE("offline"),
        BACKUP_FAILED("backup_failed"),
        NOT_RESTORABLE("not_restorable");

        private final String key;

        Error(String key) {
            this.key = key;
        }

        @JsonValue
        public String value() {
            return key;
        }
    }

    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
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
            return this.date;
        }

        public SelectionModel getSelectionModel() {
            return selectionModel;
        }

        /**
         * Two online states are equal when their dates are equal, so the SelectionModel is
         * ignored, matching hashCode below; a null date throws NullPointerException here.
         */
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                OnlineState that = (OnlineState)o;
                return this.date.equals(that.date);
            } else {
                return false;
            }
        }

        public int hashCode() {
            return this.date.hashCode();
        }
    }

    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public static class SuccessState {
        private final Instant date;

        @JsonCreator
        public SuccessState(@JsonProperty("date") Instant date) {
            this.date = date;
        }

        public Instant getDate() {
            return this.date;
        }

        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && this.getClass() == o.getClass()) {
                SuccessState that = (SuccessState)o;
                return this.date.equals(that.date);
            } else {
                return false;
            }
        }

        public int hashCode() {
            return this.date.hashCode();
        }
    }

    /**
     * Jackson builds instances through this constructor and rejects input without "id"; the other
     * three Optional values are stored without a null check, so equals and hashCode need them to
     * be non-null.
     */
    @JsonCreator
    public HyperVHostComponent(@JsonProperty(value = "id", required = true) String id,
                               @JsonProperty("error") Optional<HyperVHostComponent.Error> error,
                               @JsonProperty("lastOnlineBackup") Optional<HyperVHostComponent.OnlineState> lastOnlineBackup,
                               @JsonProperty("lastSuccessfulBackup") Optional<HyperVHostComponent.SuccessState> lastSuccessfulBackup) {
        this.id = id;
        this.error = error;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    public String getId() {
        return this.id;
    }

    public Optional<Error> getError() {
        return this.error;
    }

    public Optional<OnlineState> getLastOnlineBackup() {
        return this.lastOnlineBackup;
    }

    public Optional<SuccessState> getLastSuccessfulBackup() {
        return this.lastSuccessfulBackup;
    }

    /**
     * Compares id, then error, then the two backup states, and stops at the first difference;
     * because nested states compare by date only, two components that differ only in an online
     * backup's SelectionModel are equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            HyperVHostComponent that = (HyperVHostComponent)o;
            if (!this.id.equals(that.id)) {
                return false;
            } else if (!this.error.equals(that.error)) {
                return false;
            } else if (!this.lastOnlineBackup.equals(that.lastOnlineBackup)) {
                return false;
            } else {
                return this.lastSuccessfulBackup.equals(that.lastSuccessfulBackup);
            }
        } else {
            return false;
        }
    }

    /**
     * Folds the field hashes with multiplier 31 in field order, and int overflow wraps; with id
     * hash h and all three Optionals empty (hash 0), the result is ((h*31)*31)*31 = 29791*h.
     */
    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + this.error.hashCode();
        result = 31 * result + this.lastOnlineBackup.hashCode();
        result = 31 * result + this.lastSuccessfulBackup.hashCode();
        return result;
    }
}
