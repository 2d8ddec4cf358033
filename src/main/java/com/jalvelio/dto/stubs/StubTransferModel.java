/*
 * Holds one set of stub-transfer settings that Jackson reads from and writes to JSON through the
 * annotated constructor and the getters. Null folder lists are replaced with empty lists in the
 * constructor. edit() copies every field into a Builder, whose setters change only the enabled
 * flag, lag duration and the folder inclusion and exclusion settings. build() then calls the same
 * constructor, so the null-list defaulting runs again on the result. equals, hashCode and toString
 * cover all fifteen fields, so two models built from the same values compare equal.
 */
package com.jalvelio.dto.stubs;

import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class StubTransferModel {

    /**
     * Include.ALWAYS makes Jackson write these three booleans even when a mapper's default
     * inclusion rule would drop them, for example a rule that omits default values and would
     * therefore skip false.
     */
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final boolean licensed;
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final boolean enabled;
    @JsonInclude(JsonInclude.Include.ALWAYS)
    private final boolean rehydrationServiceInstalled;
    /**
     * Can be null after construction; getLagDurationInDays dereferences it without a check.
     */
    private final Duration lagDuration;
    private final boolean lastAccessUpdateRequired;
    private final Duration lastAccessUpdateDuration;
    private final boolean archiveMissingCheckEnabled;
    private final MostRecentArchiveServer mostRecentArchiveServer;
    private final MostRecentBackupServer mostRecentBackupServerForStubbing;
    private final MostRecentBackupServer mostRecentBackupServerForRehydration;
    private final boolean folderInclusionsEnabled;
    /**
     * Never null after construction, because the constructor substitutes an empty list; the same
     * holds for folderExclusions.
     */
    private final List<String> folderInclusions;
    private final boolean folderExclusionsEnabled;
    private final List<String> folderExclusions;

    /**
     * May be null; equals and hashCode treat null as a valid value.
     */
    private final SelectionModel selectionModel;

    /**
     * Each parameter binds to the JSON property of the same name. A property missing from the JSON
     * reaches this constructor as false for a boolean or null for an object, under Jackson's
     * default settings. The parameter order differs from the field order:
     * archiveMissingCheckEnabled comes after the two backup-server values, and Builder.build must
     * pass arguments in this order.
     */
    @JsonCreator
    public StubTransferModel(@JsonProperty("licensed") boolean licensed,
            @JsonProperty("enabled") boolean enabled,
            @JsonProperty("rehydrationServiceInstalled") boolean rehydrationServiceInstalled,
            @JsonProperty("lagDuration") Duration lagDuration,
            @JsonProperty("lastAccessUpdateRequired") boolean lastAccessUpdateRequired,
            @JsonProperty("lastAccessUpdateDuration") Duration lastAccessUpdateDuration,
            @JsonProperty("mostRecentArchiveServer") MostRecentArchiveServer mostRecentArchiveServer,
            @JsonProperty("mostRecentBackupServerForStubbing") MostRecentBackupServer mostRecentBackupServerForStubbing,
            @JsonProperty("mostRecentBackupServerForRehydration") MostRecentBackupServer mostRecentBackupServerForRehydration ,
            @JsonProperty("archiveMissingCheckEnabled") boolean archiveMissingCheckEnabled,
            @JsonProperty("folderInclusionsEnabled") boolean folderInclusionsEnabled,
            @JsonProperty("folderInclusions") List<String> folderInclusions,
            @JsonProperty("folderExclusionsEnabled") boolean folderExclusionsEnabled,
            @JsonProperty("folderExclusions")List<String> folderExclusions,
            @JsonProperty("selectionModel") SelectionModel selectionModel) {
        this.licensed = licensed;
        this.enabled = enabled;
        this.rehydrationServiceInstalled = rehydrationServiceInstalled;
        this.lagDuration = lagDuration;
        this.lastAccessUpdateRequired = lastAccessUpdateRequired;
        this.lastAccessUpdateDuration = lastAccessUpdateDuration;
        this.mostRecentArchiveServer = mostRecentArchiveServer;
        this.mostRecentBackupServerForStubbing = mostRecentBackupServerForStubbing;
        this.mostRecentBackupServerForRehydration = mostRecentBackupServerForRehydration;
        this.archiveMissingCheckEnabled = archiveMissingCheckEnabled;
        this.folderInclusionsEnabled = folderInclusionsEnabled;
        // A null list becomes the shared immutable empty list, so adding to the result of
        // getFolderInclusions then fails. A non-null list is stored as passed and not copied, so
        // the caller's later changes show through this model.
        this.folderInclusions = Optional.ofNullable(folderInclusions).orElseGet(Collections::emptyList);
        this.folderExclusionsEnabled = folderExclusionsEnabled;
        this.folderExclusions = Optional.ofNullable(folderExclusions).orElseGet(Collections::emptyList);
        this.selectionModel = selectionModel;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isRehydrationServiceInstalled() {
        return rehydrationServiceInstalled;
    }

    public Duration getLagDuration() {
        return lagDuration;
    }

    /**
     * JsonIgnore keeps this derived value out of the JSON, so it never appears as a property
     * beside lagDuration.
     */
    @JsonIgnore
    public int getLagDurationInDays() {
        // The cast applies to toHours() before the division, and the integer division truncates
        // toward zero. For example, 47 hours gives 1, 48 hours gives 2, and -36 hours gives -1. A
        // null lagDuration throws NullPointerException here.
        return ((int) getLagDuration().toHours() / 24);
    }

    public boolean isLastAccessUpdateRequired() {
        return lastAccessUpdateRequired;
    }

    public Duration getLastAccessUpdateDuration() {
        return lastAccessUpdateDuration;
    }

    public MostRecentArchiveServer getMostRecentArchiveServer() {
        return mostRecentArchiveServer;
    }

    public MostRecentBackupServer getMostRecentBackupServerForStubbing() {
        return mostRecentBackupServerForStubbing;
    }

    public MostRecentBackupServer getMostRecentBackupServerForRehydration() {
        return mostRecentBackupServerForRehydration;
    }

    public boolean isArchiveMissingCheckEnabled() {
        return archiveMissingCheckEnabled;
    }

    public boolean isFolderInclusionsEnabled() {
        return folderInclusionsEnabled;
    }

    /**
     * Returns the stored list itself, which is never null; it is either the caller's list or an
     * immutable empty one.
     */
    public List<String> getFolderInclusions() {
        return folderInclusions;
    }

    public boolean isFolderExclusionsEnabled() {
        return folderExclusionsEnabled;
    }

    public List<String> getFolderExclusions() {
        return folderExclusions;
    }

    public SelectionModel getSelectionModel() { return selectionModel; }

    /**
     * Returns a new Builder preloaded with this instance's values; this instance keeps its own
     * values whatever the builder does.
     */
    @JsonIgnore
    public Builder edit() { return new Builder(this); }

    /**
     * Can be obtained only through edit(), because its constructor is private, so every builder
     * starts from a complete existing model and not from blank defaults.
     */
    public static class Builder {

        private boolean licensed;
        private boolean enabled;
        private boolean rehydrationServiceInstalled;
        private Duration lagDuration;
        private boolean lastAccessUpdateRequired;
        private Duration lastAccessUpdateDuration;
        private boolean archiveMissingCheckEnabled;
        private MostRecentArchiveServer mostRecentArchiveServer;
        private MostRecentBackupServer mostRecentBackupServerForStubbing;
        private MostRecentBackupServer mostRecentBackupServerForRehydration;
        private boolean folderInclusionsEnabled;
        private List<String> folderInclusions;
        private boolean folderExclusionsEnabled;
        private List<String> folderExclusions;
        private SelectionModel selectionModel;

        /**
         * Copies all fifteen fields. Lists, durations and the selection model are shared by
         * reference with the source model.
         */
        private Builder(StubTransferModel model) {
            this.licensed = model.licensed;
            this.enabled = model.enabled;
            this.rehydrationServiceInstalled = model.rehydrationServiceInstalled;
            this.lagDuration = model.lagDuration;
            this.lastAccessUpdateRequired = model.lastAccessUpdateRequired;
            this.lastAccessUpdateDuration = model.lastAccessUpdateDuration;
            this.archiveMissingCheckEnabled = model.archiveMissingCheckEnabled;
            this.mostRecentArchiveServer = model.mostRecentArchiveServer;
            this.mostRecentBackupServerForStubbing = model.mostRecentBackupServerForStubbing;
            this.mostRecentBackupServerForRehydration = model.mostRecentBackupServerForRehydration;
            this.folderInclusionsEnabled = model.folderInclusionsEnabled;
            this.folderInclusions = model.folderInclusions;
            this.folderExclusionsEnabled = model.folderExclusionsEnabled;
            this.folderExclusions = model.folderExclusions;
            this.selectionModel = model.selectionModel;
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder lagDuration(Duration lagDuration) {
            this.lagDuration = lagDuration;
            return this;
        }

        public Builder folderInclusionsEnabled(boolean enabled) {
            this.folderInclusionsEnabled = enabled;
            return this;
        }

        /**
         * Passing null here is allowed; build() turns it into an empty list through the
         * constructor.
         */
        public Builder folderInclusions(List<String> inclusions) {
            this.folderInclusions = inclusions;
            return this;
        }

        public Builder folderExclusionsEnabled(boolean enabled) {
            this.folderExclusionsEnabled = enabled;
            return this;
        }

        public Builder folderExclusions(List<String> exclusions) {
            this.folderExclusions = exclusions;
            return this;
        }

        /**
         * Each call creates a new model, so one builder can produce several variants. Arguments
         * follow the constructor's parameter order, and swapping any of the adjacent booleans
         * would compile silently and mix the settings up.
         */
        public StubTransferModel build() {
            return new StubTransferModel(licensed, enabled, rehydrationServiceInstalled, lagDuration,
                                                lastAccessUpdateRequired, lastAccessUpdateDuration, mostRecentArchiveServer,
                                                mostRecentBackupServerForStubbing, mostRecentBackupServerForRehydration,
                                                archiveMissingCheckEnabled, folderInclusionsEnabled,
                                                folderInclusions, folderExclusionsEnabled, folderExclusions, selectionModel);
        }


    }

    /**
     * Checks the seven booleans first because they are cheap, then the nullable fields. getClass()
     * equality means an instance of a subclass never equals a StubTransferModel.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        StubTransferModel that = (StubTransferModel) o;

        if (licensed != that.licensed) {
            return false;
        }
        if (enabled != that.enabled) {
            return false;
        }
        if (rehydrationServiceInstalled != that.rehydrationServiceInstalled) {
            return false;
        }
        if (lastAccessUpdateRequired != that.lastAccessUpdateRequired) {
            return false;
        }
        if (archiveMissingCheckEnabled != that.archiveMissingCheckEnabled) {
            return false;
        }
        if (folderInclusionsEnabled != that.folderInclusionsEnabled) {
            return false;
        }
        if (folderExclusionsEnabled != that.folderExclusionsEnabled) {
            return false;
        }
        // Null-safe comparison: two nulls count as equal, and null against non-null counts as
        // different. The same pattern is used for lastAccessUpdateDuration and the two lists.
        if (lagDuration != null ? !lagDuration.equals(that.lagDuration) : that.lagDuration != null) {
            return false;
        }
        if (lastAccessUpdateDuration != null ? !lastAccessUpdateDuration
            .equals(that.lastAccessUpdateDuration) : that.lastAccessUpdateDuration != null) {
            return false;
        }
        // These three server fields are compared with != and so by identity, not through equals.
        if (mostRecentArchiveServer != that.mostRecentArchiveServer) {
            return false;
        }
        if (mostRecentBackupServerForStubbing != that.mostRecentBackupServerForStubbing) {
            return false;
        }
        if (mostRecentBackupServerForRehydration != that.mostRecentBackupServerForRehydration) {
            return false;
        }
        // A model built with a null list and one built with an empty list compare equal here,
        // because the constructor stored both as empty lists.
        if (folderInclusions != null ? !folderInclusions.equals(that.folderInclusions)
            : that.folderInclusions != null) {
            return false;
        }
        if (folderExclusions != null ? !folderExclusions.equals(that.folderExclusions)
            : that.folderExclusions != null) {
            return false;
        }
        // The last field is folded into the return value instead of a separate if statement.
        return selectionModel != null ? selectionModel.equals(that.selectionModel) : that.selectionModel == null;
    }

    /**
     * Combines the same fifteen fields that equals checks, so equal models produce equal hashes.
     * Each step multiplies the running value by 31 and adds the next field's hash, with booleans
     * as 1 or 0 and null as 0. For example, licensed true and enabled false give 1, then 31*1+0 =
     * 31.
     */
    @Override
    public int hashCode() {
        int result = (licensed ? 1 : 0);
        result = 31 * result + (enabled ? 1 : 0);
        result = 31 * result + (rehydrationServiceInstalled ? 1 : 0);
        result = 31 * result + (lagDuration != null ? lagDuration.hashCode() : 0);
        result = 31 * result + (lastAccessUpdateRequired ? 1 : 0);
        result = 31 * result + (lastAccessUpdateDuration != null ? lastAccessUpdateDuration.hashCode() : 0);
        result = 31 * result + (archiveMissingCheckEnabled ? 1 : 0);
        result = 31 * result + (mostRecentArchiveServer != null ? mostRecentArchiveServer.hashCode() : 0);
        result = 31 * result + (mostRecentBackupServerForStubbing != null ? mostRecentBackupServerForStubbing.hashCode() : 0);
        result = 31 * result + (mostRecentBackupServerForRehydration != null ? mostRecentBackupServerForRehydration.hashCode() : 0);
        result = 31 * result + (folderInclusionsEnabled ? 1 : 0);
        result = 31 * result + (folderInclusions != null ? folderInclusions.hashCode() : 0);
        result = 31 * result + (folderExclusionsEnabled ? 1 : 0);
        result = 31 * result + (folderExclusions != null ? folderExclusions.hashCode() : 0);
        result = 31 * result + (selectionModel != null ? selectionModel.hashCode() : 0);
        return result;
    }

    /**
     * Prints every field, with each list shown through its own toString, for example [a, b]; a
     * null duration or server prints as "null".
     */
    @Override
    public String toString() {
        return "StubTransferModel{"
            + "licensed=" + licensed
            + ", enabled=" + enabled
            + ", rehydrationServiceInstalled=" + rehydrationServiceInstalled
            + ", lagDuration=" + lagDuration
            + ", lastAccessUpdateRequired=" + lastAccessUpdateRequired
            + ", lastAccessUpdateDuration=" + lastAccessUpdateDuration
            + ", archiveMissingCheckEnabled=" + archiveMissingCheckEnabled
            + ", mostRecentArchiveServer=" + mostRecentArchiveServer
            + ", mostRecentBackupServerForStubbing=" + mostRecentBackupServerForStubbing
            + ", mostRecentBackupServerForRehydration=" + mostRecentBackupServerForRehydration
            + ", folderInclusionsEnabled=" + folderInclusionsEnabled
            + ", folderInclusions=" + folderInclusions
            + ", folderExclusionsEnabled=" + folderExclusionsEnabled
            + ", folderExclusions=" + folderExclusions
            + ", selectionModel=" + selectionModel
            + '}';
    }
}
