/*
 * A value with three final boolean flags and an optional list of volumes. It is created from JSON
 * through the annotated constructor, or with defaults through the no-argument one. Changes go
 * through edit(), which returns a Builder seeded with a copy of the volume list. The Builder's
 * setVolume methods look a volume up by id, update it, and either replace it in place or append
 * it, and build() produces a new instance. Equality, hashing and toString cover all four fields.
 */
package com.talrotro.archiving;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;
import com.talrotro.archiving.OnDiskArchivingModel.Volume;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

public class RehydrationServiceMock {
    @JsonProperty("bypassInstallation") private final boolean bypassInstallation;
    @JsonProperty("doNotVerify") private final boolean doNotVerify;
    @JsonProperty("doNotInstall") private final boolean doNotInstall;
    @JsonProperty("volumes") private final Optional<List<Volume>> volumes;

    /**
     * Defaults: all flags false and no volume list at all.
     */
    public RehydrationServiceMock() {
        this(false, false, false, Optional.empty());
    }

    @JsonCreator
    RehydrationServiceMock(@JsonProperty(value = "bypassInstallation", defaultValue = "false") boolean bypassInstallation,
                           @JsonProperty(value = "doNotVerify", defaultValue = "false") boolean doNotVerify,
                           @JsonProperty(value = "doNotInstall", defaultValue = "false") boolean doNotInstall,
                           @JsonProperty(value = "volumes") Optional<List<Volume>> volumes) {
        this.bypassInstallation = bypassInstallation;
        this.doNotVerify = doNotVerify;
        this.doNotInstall = doNotInstall;
        this.volumes = volumes;
    }

    boolean isBypassInstallation() {
        return bypassInstallation;
    }

    boolean isDoNotVerify() {
        return doNotVerify;
    }

    boolean isDoNotInstall() {
        return doNotInstall;
    }

    Optional<List<Volume>> getVolumes() {
        return volumes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }
        RehydrationServiceMock that = (RehydrationServiceMock) o;
        if (bypassInstallation != that.bypassInstallation) { return false; }
        if (doNotVerify != that.doNotVerify) { return false; }
        if (doNotInstall != that.doNotInstall) { return false; }
        // Volume lists compare through Optional equality, so an absent list is not equal to a
        // present empty list.
        return volumes.equals(that.volumes);
    }

    @Override
    public int hashCode() {
        int result = bypassInstallation ? 1 : 0;
        result = 31 * result + (doNotVerify ? 1 : 0);
        result = 31 * result + (doNotInstall ? 1 : 0);
        result = 31 * result + volumes.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "ServiceMock{" +
                "bypassInstallation=" + bypassInstallation +
                ", doNotVerify=" + doNotVerify +
                ", doNotInstall=" + doNotInstall +
                ", volumes=" + volumes +
                '}';
    }

    Builder edit() {
        return new Builder(this);
    }

    static class Builder {
        private boolean bypassInstallation;
        private boolean doNotVerify;
        private boolean doNotInstall;
        private Optional<List<Volume>> volumes;

        Builder(RehydrationServiceMock serviceMock) {
            this.bypassInstallation = serviceMock.bypassInstallation;
            this.doNotVerify = serviceMock.doNotVerify;
            this.doNotInstall = serviceMock.doNotInstall;
            // Copies the list into a new ArrayList, so adding or replacing volumes in the builder
            // does not change the source instance's list; the Volume objects themselves are
            // shared.
            this.volumes = serviceMock.volumes.map(Lists::newArrayList);
        }

        Builder bypassInstallation(boolean bypassInstallation) {
            this.bypassInstallation = bypassInstallation;
            return this;
        }

        Builder doNotVerify(boolean doNotVerify) {
            this.doNotVerify = doNotVerify;
            return this;
        }

        Builder doNotInstall(boolean doNotInstall) {
            this.doNotInstall = doNotInstall;
            return this;
        }

        /**
         * Stores the given Optional as is; later setVolume calls add to or replace entries in that
         * same list.
         */
        Builder volumes(final Optional<List<Volume>> volumes) {
            this.volumes = volumes;
            return this;
        }

        /**
         * Takes the existing volume with this id, or a new unmonitored one with no
         * last-access-update days. It changes only the monitored flag through the volume's own
         * editor and writes the result back.
         */
        Builder setVolumeMonitored(String id, boolean monitored) {
            addOrReplaceVolume(getOrCreateVolume(id).edit().monitored(monitored).build());
            return this;
        }

        Builder setVolumeLastAccessUpdateDaysEnabled(String id, OptionalInt lastAccessUpdateDaysEnabled) {
            addOrReplaceVolume(getOrCreateVolume(id).edit().lastAccessUpdateDaysEnabled(lastAccessUpdateDaysEnabled).build());
            return this;
        }

        /**
         * Linear search comparing ids with equals, so ids are case-sensitive and the first match
         * wins. A newly made default volume is only returned here, not stored.
         */
        private Volume getOrCreateVolume(String id) {
            if (volumes.isPresent()) {
                for (Volume volume : volumes.get()) {
                    if (volume.getId().equals(id)) {
                        return volume;
                    }
                }
            }

            return new Volume(id, false, OptionalInt.empty());
        }

        /**
         * Creates the list on first use when none is present. Example: with volumes absent,
         * setVolumeMonitored("a", true) leaves a one-element list holding volume a as monitored; a
         * second call for a replaces index 0 instead of adding.
         */
        private void addOrReplaceVolume(final Volume volume) {
            final List<Volume> list;

            if (!volumes.isPresent()) {
                list = Lists.newArrayList();
                volumes = Optional.of(list);
            } else {
                list = volumes.get();
            }

            final OptionalInt index = volumeIndexById(list, volume.getId());

            if (index.isPresent()) {
                list.set(index.getAsInt(), volume);
            } else {
                list.add(volume);
            }
        }

        /**
         * Returns the position of the first volume with this id, the same entry getOrCreateVolume
         * picks, so a replacement overwrites the volume that was read.
         */
        private static OptionalInt volumeIndexById(List<Volume> list, String id) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId().equals(id)) {
                    return OptionalInt.of(i);
                }
            }

            return OptionalInt.empty();
        }

        RehydrationServiceMock build() {
            // Passes the builder's current list to the new instance without copying it again.
            return new RehydrationServiceMock(bypassInstallation, doNotVerify, doNotInstall, volumes);
        }
    }
}
