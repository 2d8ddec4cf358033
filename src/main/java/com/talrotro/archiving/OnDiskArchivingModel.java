/*
 * Immutable settings model for on-disk archiving that Jackson reads and writes as JSON through the
 * annotated creator constructor. Each set, reset and setServiceMock method returns a new instance:
 * edit() copies all fourteen fields into a Builder, one field is changed, and build() calls the
 * same creator constructor, so its null defaults apply to edits as well as to parsed JSON. The
 * nested service mock is changed the same way, by editing it through its own builder and storing
 * the result in the copy. Volume is a small per-volume record with its own copy builder, and
 * equals and hashCode cover every field.
 */
package com.talrotro.archiving;

import com.jalvelio.dto.stubs.MostRecentArchiveServer;
import com.jalvelio.dto.stubs.MostRecentBackupServer;
import com.jalvelio.selection.schema.SelectionModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * When writing JSON, properties whose values count as default or empty under Jackson's NON_DEFAULT
 * rule are left out of the output.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
class OnDiskArchivingModel {

    @JsonProperty("enabled")
    private final boolean enabled;
    /**
     * Empty means no lag duration is set; resetLagDuration returns a copy in this state.
     */
    @JsonProperty("lagDuration")
    private final Optional<Duration> lagDuration;

    @JsonProperty("lastAccessUpdateCheckDisabled")
    private final boolean lastAccessUpdateCheckDisabled;
    @JsonProperty("lastAccessUpdateDuration")
    private final Optional<Duration> lastAccessUpdateDuration;

    @JsonProperty("mostRecentBackupServerForStubbing")
    private final Optional<MostRecentBackupServer> mostRecentBackupServerForStubbing;
    @JsonProperty("mostRecentBackupServerForRehydration")
    private final Optional<MostRecentBackupServer> mostRecentBackupServerForRehydration;
    @JsonProperty("mostRecentArchiveServer")
    private final Optional<MostRecentArchiveServer> mostRecentArchiveServer;
    @JsonProperty("archiveMissingCheckDisabled")
    private final boolean archiveMissingCheckDisabled;

    @JsonProperty("folderInclusionsEnabled")
    private final boolean folderInclusionsEnabled;
    @JsonProperty("folderInclusions")
    private final List<String> folderInclusions;

    @JsonProperty("folderExclusionsEnabled")
    private final boolean folderExclusionsEnabled;
    @JsonProperty("folderExclusions")
    private final List<String> folderExclusions;

    @JsonProperty("selectionModel")
    private final SelectionModel selectionModel;

    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    @JsonProperty("serviceMock")
    private final RehydrationServiceMock serviceMock;

    /**
     * Default model: archiving disabled, every flag false, every Optional empty, both folder lists
     * empty, and a fresh SelectionModel and RehydrationServiceMock.
     */
    OnDiskArchivingModel() {
        this(
            false,
            Optional.empty(),
            false,
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            Optional.empty(),
            false,
            false, Collections.emptyList(),
            false, Collections.emptyList(),
            new SelectionModel(),
            new RehydrationServiceMock()
        );
    }

    /**
     * Jackson passes each named JSON property to its parameter, and a missing boolean arrives as
     * false; Builder.build() also ends here, so every edited copy passes through the same null
     * handling below.
     */
    @JsonCreator
    OnDiskArchivingModel(
        @JsonProperty("enabled") final boolean enabled,
        @JsonProperty("lagDuration") final Optional<Duration> lagDuration,
        @JsonProperty("lastAccessUpdateCheckDisabled") final boolean lastAccessUpdateCheckDisabled,
        @JsonProperty("lastAccessUpdateDuration") final Optional<Duration> lastAccessUpdateDuration,
        @JsonProperty("mostRecentBackupServerForStubbing") final Optional<MostRecentBackupServer> mostRecentBackupServerForStubbing,
        @JsonProperty("mostRecentBackupServerForRehydration") final Optional<MostRecentBackupServer> mostRecentBackupServerForRehydration,
        @JsonProperty("mostRecentArchiveServer") final Optional<MostRecentArchiveServer> mostRecentArchiveServer,
        @JsonProperty("archiveMissingCheckDisabled") final boolean archiveMissingCheckDisabled,
        @JsonProperty("folderInclusionsEnabled") final boolean folderInclusionsEnabled,
        @JsonProperty("folderInclusions") final List<String> folderInclusions,
        @JsonProperty("folderExclusionsEnabled") final boolean folderExclusionsEnabled,
        @JsonProperty("folderExclusions") final List<String> folderExclusions,
        @JsonProperty("selectionModel") final SelectionModel selectionModel,
        @JsonProperty("serviceMock") final RehydrationServiceMock serviceMock
    ) {

        this.enabled = enabled;
        this.lagDuration = lagDuration;
        this.lastAccessUpdateCheckDisabled = lastAccessUpdateCheckDisabled;
        this.lastAccessUpdateDuration = lastAccessUpdateDuration;

        this.folderInclusionsEnabled = folderInclusionsEnabled;
        // Example: JSON without "folderInclusions", or setFolderInclusions(null), stores an empty
        // list, so the getter, equals and hashCode never meet null here; a non-null list is kept
        // as the same reference, not copied.
        this.folderInclusions = Optional.ofNullable(folderInclusions).orElseGet(Collections::emptyList);
        this.folderExclusionsEnabled = folderExclusionsEnabled;
        this.folderExclusions = Optional.ofNullable(folderExclusions).orElseGet(Collections::emptyList);
        // A null selection model becomes a fresh default SelectionModel, so
        // setSelectionModel(null) acts as a reset.
        this.selectionModel = Optional.ofNullable(selectionModel).orElseGet(SelectionModel::new);

        // Unlike the lists above, the Optional fields are stored exactly as passed; they must be
        // non-null because equals and hashCode call methods on them.
        this.mostRecentBackupServerForStubbing = mostRecentBackupServerForStubbing;
        this.mostRecentBackupServerForRehydration = mostRecentBackupServerForRehydration;
        this.mostRecentArchiveServer = mostRecentArchiveServer;
        this.archiveMissingCheckDisabled = archiveMissingCheckDisabled;
        // Same null-to-default rule as the selection model; the setServiceMock* methods depend on
        // serviceMock being non-null when they call serviceMock.edit().
        this.serviceMock = Optional.ofNullable(serviceMock).orElseGet(RehydrationServiceMock::new);
    }

    boolean isEnabled() {
        return this.enabled;
    }

    @JsonIgnore
    OnDiskArchivingModel setEnabled(final boolean enabled) {
        return this.edit().enabled(enabled).build();
    }

    Optional<Duration> getLagDuration() {
        return this.lagDuration;
    }

    @JsonIgnore
    OnDiskArchivingModel setLagDuration(final Duration duration) {
        // Optional.of throws NullPointerException for a null duration; use resetLagDuration to
        // clear the value instead.
        return this.edit().lagDuration(Optional.of(duration)).build();
    }

    @JsonIgnore
    OnDiskArchivingModel resetLagDuration() {
        return this.edit().lagDuration(Optional.empty()).build();
    }

    boolean isLastAccessUpdateCheckDisabled() {
        return this.lastAccessUpdateCheckDisabled;
    }

    @JsonIgnore
    OnDiskArchivingModel setLastAccessUpdateCheckDisabled(final boolean disabled) {
        return this.edit().lastAccessUpdateCheckDisabled(disabled).build();
    }

    Optional<Duration> getLastAccessUpdateDuration() {
        return this.lastAccessUpdateDuration;
    }

    @JsonIgnore
    OnDiskArchivingModel setLastAccessUpdateDuration(final Optional<Duration> duration) {
        return this.edit().lastAccessUpdateDuration(duration).build();
    }

    SelectionModel getSelectionModel() {
        return this.selectionModel;
    }

    @JsonIgnore
    OnDiskArchivingModel setSelectionModel(final SelectionModel selectionModel) {
        return this.edit().selectionModel(selectionModel).build();
    }

    RehydrationServiceMock getServiceMock() {
        return this.serviceMock;
    }

    @JsonIgnore
    OnDiskArchivingModel setServiceMock(final RehydrationServiceMock serviceMock) {
        return this.edit().serviceMock(serviceMock).build();
    }

    @JsonIgnore
    OnDiskArchivingModel setServiceMockBypassInstallation(final boolean doNotVerify) {
        // Edits the nested mock through its own builder, then stores the rebuilt mock in a copy of
        // this model; this model keeps its current mock reference.
        return this.edit().serviceMock(this.serviceMock.edit().bypassInstallation(doNotVerify).build()).build();
    }

    @JsonIgnore
    OnDiskArchivingModel setServiceMockDoNotVerify(final boolean doNotVerify) {
        return this.edit().serviceMock(this.serviceMock.edit().doNotVerify(doNotVerify).build()).build();
    }

    @JsonIgnore
    OnDiskArchivingModel setServiceMockDoNotInstall(final boolean doNotInstall) {
        return this.edit().serviceMock(this.serviceMock.edit().doNotInstall(doNotInstall).build()).build();
    }

    @JsonIgnore
    OnDiskArchivingModel setServiceMockVolumeMonitored(final String id, final boolean monitored) {
        // Same nested-edit pattern, with the volume id and flag handed to the mock builder's
        // setVolumeMonitored.
        return this.edit().serviceMock(this.serviceMock.edit().setVolumeMonitored(id, monitored).build()).build();
    }

    @JsonIgnore
    OnDiskArchivingModel setServiceMockVolumeLastAccessUpdateDaysEnabled(final String id, final OptionalInt lastAccessUpdateDaysEnabled) {
        // The OptionalInt goes unchanged to the mock builder together with the volume id.
        return this.edit().serviceMock(this.serviceMock.edit().setVolumeLastAccessUpdateDaysEnabled(id, lastAccessUpdateDaysEnabled).build()).build();
    }

    Optional<MostRecentBackupServer> getMostRecentBackupServerForStubbing() {
        return this.mostRecentBackupServerForStubbing;
    }

    @JsonIgnore
    OnDiskArchivingModel setMostRecentBackupServerForStubbing(final Optional<MostRecentBackupServer> server) {
        // The Optional is stored as given; pass Optional.empty() to clear the server, never null.
        return this.edit().mostRecentBackupServerForStubbing(server).build();
    }

    Optional<MostRecentBackupServer> getMostRecentBackupServerForRehydration() {
        return this.mostRecentBackupServerForRehydration;
    }

    @JsonIgnore
    OnDiskArchivingModel setMostRecentBackupServerForRehydration(final Optional<MostRecentBackupServer> server) {
        return this.edit().mostRecentBackupServerForRehydration(server).build();
    }

    Optional<MostRecentArchiveServer> getMostRecentArchiveServer() {
        return this.mostRecentArchiveServer;
    }

    @JsonIgnore
    OnDiskArchivingModel setMostRecentArchiveServer(final Optional<MostRecentArchiveServer> server) {
        return this.edit().mostRecentArchiveServer(server).build();
    }

    boolean isArchiveMissingCheckDisabled() {
        return this.archiveMissingCheckDisabled;
    }

    @JsonIgnore
    OnDiskArchivingModel setArchiveMissingCheckDisabled(final boolean disabled) {
        return this.edit().archiveMissingCheckDisabled(disabled).build();
    }

    boolean isFolderInclusionsEnabled() {
        return this.folderInclusionsEnabled;
    }

    @JsonIgnore
    OnDiskArchivingModel setFolderInclusionsEnabled(boolean enabled) {
        return this.edit().folderInclusionsEnabled(enabled).build();
    }

    /**
     * Returns the stored list itself; no copy is made anywhere in this class, so it is the same
     * list that was passed in.
     */
    List<String> getFolderInclusions() {
        return this.folderInclusions;
    }

    @JsonIgnore
    OnDiskArchivingModel setFolderInclusions(List<String> inclusions) {
        // The list is kept by reference; a null becomes an empty list through the constructor.
        return edit().folderInclusions(inclusions).build();
    }

    boolean isFolderExclusionsEnabled() {
        return this.folderExclusionsEnabled;
    }

    @JsonIgnore
    OnDiskArchivingModel setFolderExclusionsEnabled(boolean enabled) {
        return this.edit().folderExclusionsEnabled(enabled).build();
    }

    List<String> getFolderExclusions() {
        return this.folderExclusions;
    }

    @JsonIgnore
    OnDiskArchivingModel setFolderExclusions(List<String> exclusions) {
        return edit().folderExclusions(exclusions).build();
    }

    @JsonIgnore
    Builder edit() {
        // Starts a Builder holding all current values; chain changes and call build() to get the
        // new model, as the set methods do.
        return new Builder(this);
    }

    /**
     * Two models are equal only when they have exactly the same class and all fourteen fields
     * match; lists compare element by element in order, so the same folders in a different order
     * are unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;
        final OnDiskArchivingModel that = (OnDiskArchivingModel) o;
        if (this.enabled != that.enabled) return false;
        if (this.lastAccessUpdateCheckDisabled != that.lastAccessUpdateCheckDisabled) return false;
        if (this.archiveMissingCheckDisabled != that.archiveMissingCheckDisabled) return false;
        if (this.folderInclusionsEnabled != that.folderInclusionsEnabled) return false;
        if (this.folderExclusionsEnabled != that.folderExclusionsEnabled) return false;
        if (!this.lagDuration.equals(that.lagDuration)) return false;
        if (!this.lastAccessUpdateDuration.equals(that.lastAccessUpdateDuration)) return false;
        if (!this.mostRecentBackupServerForStubbing.equals(that.mostRecentBackupServerForStubbing)) return false;
        if (!this.mostRecentBackupServerForRehydration.equals(that.mostRecentBackupServerForRehydration))
            return false;
        if (!this.mostRecentArchiveServer.equals(that.mostRecentArchiveServer)) return false;
        if (!this.folderInclusions.equals(that.folderInclusions)) return false;
        if (!this.folderExclusions.equals(that.folderExclusions)) return false;
        if (!this.selectionModel.equals(that.selectionModel)) return false;
        return this.serviceMock.equals(that.serviceMock);
    }

    @Override
    public int hashCode() {
        // Folds the same fields equals compares, booleans as 1 or 0, with the usual 31 multiplier,
        // so equal models hash alike. Example: enabled true gives 1, then an empty lagDuration
        // adds Optional.empty().hashCode() of 0, giving 31 * 1 + 0 = 31.
        int result = this.enabled ? 1 : 0;
        result = 31 * result + this.lagDuration.hashCode();
        result = 31 * result + (this.lastAccessUpdateCheckDisabled ? 1 : 0);
        result = 31 * result + this.lastAccessUpdateDuration.hashCode();
        result = 31 * result + this.mostRecentBackupServerForStubbing.hashCode();
        result = 31 * result + this.mostRecentBackupServerForRehydration.hashCode();
        result = 31 * result + this.mostRecentArchiveServer.hashCode();
        result = 31 * result + (this.archiveMissingCheckDisabled ? 1 : 0);
        result = 31 * result + (this.folderInclusionsEnabled ? 1 : 0);
        result = 31 * result + this.folderInclusions.hashCode();
        result = 31 * result + (this.folderExclusionsEnabled ? 1 : 0);
        result = 31 * result + this.folderExclusions.hashCode();
        result = 31 * result + this.selectionModel.hashCode();
        result = 31 * result + this.serviceMock.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Output begins with the label OnDiskStubModel, so log lines carry that name rather than
        // the class name.
        return "OnDiskStubModel{" +
            "enabled=" + this.enabled +
            ", lagDuration=" + this.lagDuration +
            ", lastAccessUpdateCheckDisabled=" + this.lastAccessUpdateCheckDisabled +
            ", lastAccessUpdateDuration=" + this.lastAccessUpdateDuration +
            ", mostRecentBackupServerForStubbing=" + this.mostRecentBackupServerForStubbing +
            ", mostRecentBackupServerForRehydration=" + this.mostRecentBackupServerForRehydration +
            ", mostRecentArchiveServer=" + this.mostRecentArchiveServer +
            ", archiveMissingCheckDisabled=" + this.archiveMissingCheckDisabled +
            ", folderInclusionsEnabled=" + this.folderInclusionsEnabled +
            ", folderInclusions=" + this.folderInclusions +
            ", folderExclusionsEnabled=" + this.folderExclusionsEnabled +
            ", folderExclusions=" + this.folderExclusions +
            ", selectionModel=" + this.selectionModel +
            ", serviceMock=" + this.serviceMock +
            '}';
    }

    /**
     * Immutable per-volume record of an id, a monitored flag and an OptionalInt named
     * lastAccessUpdateDaysEnabled; edit() gives a Builder that keeps the id.
     */
    static class Volume {

        @JsonProperty("id")
        private final String id;
        @JsonProperty("monitored")
        private final boolean monitored;
        @JsonProperty("lastAccessUpdateDaysEnabled")
        private final OptionalInt lastAccessUpdateDaysEnabled;

        /**
         * Jackson rejects input with no "id" property because it is marked required; monitored is
         * false when absent.
         */
        @JsonCreator
        Volume(
            @JsonProperty(value = "id", required = true) final String id,
            @JsonProperty("monitored") final boolean monitored,
            @JsonProperty("lastAccessUpdateDaysEnabled") final OptionalInt lastAccessUpdateDaysEnabled
        ) {
            this.id = id;
            this.monitored = monitored;
            this.lastAccessUpdateDaysEnabled = lastAccessUpdateDaysEnabled;
        }

        String getId() {
            return this.id;
        }

        boolean isMonitored() {
            return this.monitored;
        }

        OptionalInt getLastAccessUpdateDaysEnabled() {
            return this.lastAccessUpdateDaysEnabled;
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            if ((o == null) || (getClass() != o.getClass())) return false;
            final Volume volume = (Volume) o;
            if (this.monitored != volume.monitored) return false;
            // id is dereferenced here and in hashCode, so a Volume needs a non-null id even though
            // the constructor does not check it.
            if (!this.id.equals(volume.id)) return false;
            return this.lastAccessUpdateDaysEnabled.equals(volume.lastAccessUpdateDaysEnabled);
        }

        @Override
        public int hashCode() {
            int result = this.id.hashCode();
            result = 31 * result + (this.monitored ? 1 : 0);
            result = 31 * result + this.lastAccessUpdateDaysEnabled.hashCode();
            return result;
        }

        Builder edit() {
            return new Builder(this);
        }

        /**
         * Copy builder whose id is final, so an edited Volume always keeps the id of the one it
         * came from; only monitored and the day count can change.
         */
        static class Builder {
            private final String id;
            private boolean monitored;
            private OptionalInt lastAccessUpdateDaysEnabled;

            public Builder(final Volume volume) {
                this.id = volume.id;
                this.monitored = volume.monitored;
                this.lastAccessUpdateDaysEnabled = volume.lastAccessUpdateDaysEnabled;
            }

            Builder monitored(final boolean monitored) {
                this.monitored = monitored;
                return this;
            }

            Builder lastAccessUpdateDaysEnabled(final OptionalInt lastAccessUpdateDaysEnabled) {
                this.lastAccessUpdateDaysEnabled = lastAccessUpdateDaysEnabled;
                return this;
            }

            /**
             * Builds through the Jackson creator constructor, which stores the values without any
             * checks.
             */
            Volume build() {
                return new Volume(this.id, this.monitored, this.lastAccessUpdateDaysEnabled);
            }
        }
    }

    /**
     * Mutable working copy of every model field, filled from an existing model; the model's own
     * fields stay final and are not touched by it.
     */
    static class Builder {
        private boolean enabled;
        private Optional<Duration> lagDuration;
        private boolean lastAccessUpdateCheckDisabled;
        private Optional<Duration> lastAccessUpdateDuration;
        private Optional<MostRecentBackupServer> mostRecentBackupServerForStubbing;
        private Optional<MostRecentBackupServer> mostRecentBackupServerForRehydration;
        private Optional<MostRecentArchiveServer> mostRecentArchiveServer;
        private boolean archiveMissingCheckDisabled;

        private boolean folderInclusionsEnabled;
        private List<String> folderInclusions;
        private boolean folderExclusionsEnabled;
        private List<String> folderExclusions;

        private SelectionModel selectionModel;
        private RehydrationServiceMock serviceMock;

        /**
         * Private, so the only way to get a Builder is edit() on an existing model, and no field
         * starts unset.
         */
        private Builder(final OnDiskArchivingModel model) {
            this.enabled = model.enabled;
            this.lagDuration = model.lagDuration;
            this.lastAccessUpdateCheckDisabled = model.lastAccessUpdateCheckDisabled;
            this.lastAccessUpdateDuration = model.lastAccessUpdateDuration;
            this.mostRecentBackupServerForStubbing = model.mostRecentBackupServerForStubbing;
            this.mostRecentBackupServerForRehydration = model.mostRecentBackupServerForRehydration;
            this.mostRecentArchiveServer = model.mostRecentArchiveServer;
            this.archiveMissingCheckDisabled = model.archiveMissingCheckDisabled;

            this.folderInclusionsEnabled = model.folderInclusionsEnabled;
            // The list references are copied, not the lists, so the builder and the source model
            // share them until a new list is set.
            this.folderInclusions = model.folderInclusions;
            this.folderExclusionsEnabled = model.folderExclusionsEnabled;
            this.folderExclusions = model.folderExclusions;

            this.selectionModel = model.selectionModel;
            this.serviceMock = model.serviceMock;
        }

        Builder enabled(final boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        Builder lagDuration(final Optional<Duration> lagDuration) {
            this.lagDuration = lagDuration;
            return this;
        }

        Builder lastAccessUpdateCheckDisabled(final boolean lastAccessUpdateCheckDisabled) {
            this.lastAccessUpdateCheckDisabled = lastAccessUpdateCheckDisabled;
            return this;
        }

        Builder lastAccessUpdateDuration(final Optional<Duration> lastAccessUpdateDuration) {
            this.lastAccessUpdateDuration = lastAccessUpdateDuration;
            return this;
        }

        Builder mostRecentBackupServerForStubbing(final Optional<MostRecentBackupServer> server) {
            this.mostRecentBackupServerForStubbing = server;
            return this;
        }

        Builder mostRecentBackupServerForRehydration(final Optional<MostRecentBackupServer> server) {
            this.mostRecentBackupServerForRehydration = server;
            return this;
        }

        Builder mostRecentArchiveServer(final Optional<MostRecentArchiveServer> mostRecentArchiveServer) {
            this.mostRecentArchiveServer = mostRecentArchiveServer;
            return this;
        }

        Builder archiveMissingCheckDisabled(final boolean archiveMissingCheckDisabled) {
            this.archiveMissingCheckDisabled = archiveMissingCheckDisabled;
            return this;
        }

        Builder folderInclusionsEnabled(final boolean folderInclusionsEnabled) {
            this.folderInclusionsEnabled = folderInclusionsEnabled;
            return this;
        }

        Builder folderInclusions(final List<String> folderInclusions) {
            this.folderInclusions = folderInclusions;
            return this;
        }

        Builder folderExclusionsEnabled(final boolean folderExclusionsEnabled) {
            this.folderExclusionsEnabled = folderExclusionsEnabled;
            return this;
        }

        Builder folderExclusions(final List<String> folderExclusions) {
            this.folderExclusions = folderExclusions;
            return this;
        }

        Builder selectionModel(final SelectionModel selectionModel) {
            this.selectionModel = selectionModel;
            return this;
        }

        Builder serviceMock(final RehydrationServiceMock serviceMock) {
            this.serviceMock = serviceMock;
            return this;
        }

        /**
         * Arguments must follow the creator constructor's parameter order; several neighbours
         * share a type (the booleans, the two backup server Optionals), so a swap would still
         * compile but move values between settings. The constructor then applies its null
         * defaults.
         */
        OnDiskArchivingModel build() {
            return new OnDiskArchivingModel(
                this.enabled,
                this.lagDuration,
                this.lastAccessUpdateCheckDisabled,
                this.lastAccessUpdateDuration,
                this.mostRecentBackupServerForStubbing,
                this.mostRecentBackupServerForRehydration,
                this.mostRecentArchiveServer,
                this.archiveMissingCheckDisabled,
                this.folderInclusionsEnabled,
                this.folderInclusions,
                this.folderExclusionsEnabled,
                this.folderExclusions,
                this.selectionModel,
                this.serviceMock
            );
        }
    }
}
