/*
 * Describes the backup state of one virtual machine as a value bound by Jackson: required id,
 * caption and mode strings, an optional error, and optional records of the last online and last
 * successful backup. The nested OnlineState and SuccessState have the same shape as those in
 * HyperVHostComponent but are distinct types, and this Error enum has no NOT_RESTORABLE.
 * HyperVServer keeps a list of these, so its equality depends on theirs.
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
public class HyperVVirtualMachine {
    private final String id;
    private final String caption;
    private final String mode;
    private final Optional<Error> error;
    private final Optional<OnlineState> lastOnlineBackup;
    private final Optional<SuccessState> lastSuccessfulBackup;

    public enum Error {
        OFFLINE("offline"),
        BACKUP_FAILED("backup_failed");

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
     * Holds the date of the last online backup together with a SelectionModel; only the date takes
     * part in equality.
     */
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
         * Because of the getClass check, this never equals a HyperVHostComponent.OnlineState, even
         * one with the same date; equality and hashCode use only the date, which must be non-null.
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

        /**
         * Follows the same date-only rule as OnlineState; a null date throws NullPointerException
         * from both equals and hashCode.
         */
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
     * "id", "caption" and "mode" are required, so Jackson rejects input that lacks any of them;
     * the three Optional parameters are stored without a check and must be non-null for equals and
     * hashCode.
     */
    @JsonCreator
    public HyperVVirtualMachine(@JsonProperty(value = "id", required = true) String id,
                                @JsonProperty(value = "caption", required = true) String caption,
                                @JsonProperty(value = "mode", required = true) String mode,
                                @JsonProperty("error") Optional<HyperVVirtualMachine.Error> error,
                                @JsonProperty("lastOnlineBackup") Optional<HyperVVirtualMachine.OnlineState> lastOnlineBackup,
                                @JsonProperty("lastSuccessfulBackup") Optional<HyperVVirtualMachine.SuccessState> lastSuccessfulBackup) {
        this.id = id;
        this.caption = caption;
        this.mode = mode;
        this.error = error;
        this.lastOnlineBackup = lastOnlineBackup;
        this.lastSuccessfulBackup = lastSuccessfulBackup;
    }

    public String getId() {
        return this.id;
    }

    public String getCaption() {
        return this.caption;
    }

    public String getMode() {
        return this.mode;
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
     * Checks mode first, then id, caption, error and the two backup states, and returns false at
     * the first mismatch; the order only changes which field is read first, never the result.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            HyperVVirtualMachine that = (HyperVVirtualMachine)o;
            if (!this.mode.equals(that.mode)) {
                return false;
            } else if (!this.id.equals(that.id)) {
                return false;
            } else if (!this.caption.equals(that.caption)) {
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
     * Folds the six field hashes with multiplier 31 in declaration order, and overflow wraps; if
     * id, caption and mode hash to i, c and m and all Optionals are empty (hash 0), the result is
     * ((i*31+c)*31+m)*29791.
     */
    public int hashCode() {
        int result = this.id.hashCode();
        result = 31 * result + this.caption.hashCode();
        result = 31 * result + this.mode.hashCode();
        result = 31 * result + this.error.hashCode();
        result = 31 * result + this.lastOnlineBackup.hashCode();
        result = 31 * result + this.lastSuccessfulBackup.hashCode();
        return result;
    }
}
