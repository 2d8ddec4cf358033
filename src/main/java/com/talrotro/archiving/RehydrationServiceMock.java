/*
 * Holds switches that change how the rehydration service is installed and which volumes it
 * reports; they are read from JSON through Jackson or built in code. Instances are immutable. edit
 * returns a Builder seeded from an instance, whose setters and per-volume helpers change a mutable
 * copy until build creates a new mock. Equality and hashing cover all four fields.
 */
package com.talrotro.archiving;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;

public class RehydrationServiceMock {
    @JsonProperty("bypassInstallation")
    private final boolean bypassInstallation;
    @JsonProperty("doNotVerify")
    private final boolean doNotVerify;
    @JsonProperty("doNotInstall")
    private final boolean doNotInstall;
    /**
     * Empty means the real client is asked for volumes; present, even as an empty list, means
     * these volumes are reported instead.
     */
    @JsonProperty("volumes")
    private final Optional<List<OnDiskArchivingModel.Volume>> volumes;

    /**
     * Default mock: download, verify and install normally, and report real volumes.
     */
    public RehydrationServiceMock() {
        this(false, false, false, Optional.empty());
    }

    /**
     * Jackson creator; absent boolean properties come out false.
     */
    @JsonCreator
    RehydrationServiceMock(@JsonProperty(value = "bypassInstallation", defaultValue = "false") boolean bypassInstallation,
                           @JsonProperty(value = "doNotVerify", defaultValue = "false") boolean doNotVerify,
                           @JsonProperty(value = "doNotInstall", defaultValue = "false") boolean doNotInstall,
                           @JsonProperty("volumes") Optional<List<OnDiskArchivingModel.Volume>> volumes) {
        this.bypassInstallation = bypassInstallation;
        this.doNotVerify = doNotVerify;
        this.doNotInstall = doNotInstall;
        this.volumes = volumes;
    }

    boolean isBypassInstallation() {
        return bypassInstallation;
    }

    @Override
        public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RehydrationServiceMock that = (RehydrationServiceMock) o;
        if (bypassInstallation != that.bypassInstallation) return false;
        if (doNotVerify != that.doNotVerify) return false;
        if (doNotInstall != that.doNotInstall) return false;
        // Optional.equals compares the contained lists element by element, so volume order
        // matters.
        return volumes.equals(that.volumes);

    }

    @Override
        public int hashCode() {
        int result = (bypassInstallation ? 1 : 0);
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

    boolean isDoNotVerify() {
        return doNotVerify;
    }

    boolean isDoNotInstall() {
        return doNotInstall;
    }

    Optional<List<OnDiskArchivingModel.Volume>> getVolumes() {
        return volumes;
    }

    Builder edit() {
        return new Builder(this);
    }

    static class Builder {
        private boolean bypassInstallation;
        private boolean doNotVerify;
        private boolean doNotInstall;
        private Optional<List<OnDiskArchivingModel.Volume>> volumes;

        /**
         * Volumes are copied into a new ArrayList so that helper edits do not change the source
         * mock's list.
         */
        Builder(RehydrationServiceMock serviceMock) {
            bypassInstallation = serviceMock.bypassInstallation;
            doNotVerify = serviceMock.doNotVerify;
            doNotInstall = serviceMock.doNotInstall;
            volumes = serviceMock.volumes.map(Lists::newArrayList);
        }

        Builder bypassInstallation(final boolean bypassInstallation) {
            this.bypassInstallation = bypassInstallation;
            return this;
        }

        Builder doNotVerify(final boolean doNotVerify) {
            this.doNotVerify = doNotVerify;
            return this;
        }

        Builder doNotInstall(final boolean doNotInstall) {
            this.doNotInstall = doNotInstall;
            return this;
        }

        Builder volumes(final Optional<List<OnDiskArchivingModel.Volume>> volumes) {
            this.volumes = volumes;
            return this;
        }

        /**
         * Changes only the monitored flag of the volume with this id; an unknown id is added with
         * the given flag and no last-access day count.
         */
        Builder setVolumeMonitored(String id, boolean monitored) {
            addOrReplaceVolume(
                    getOrCreateVolume(id).edit()
                    .monitored(monitored)
                    .build());
            return this;
        }

        /**
         * Works like setVolumeMonitored but for the day count; an unknown id starts out
         * unmonitored.
         */
        Builder setVolumeLastAccessUpdateDaysEnabled(String id, OptionalInt lastAccessUpdateDaysEnabled) {
            addOrReplaceVolume(
                    getOrCreateVolume(id).edit()
                            .lastAccessUpdateDaysEnabled(lastAccessUpdateDaysEnabled)
                            .build());
            return this;
        }

        /**
         * Returns the first volume with a matching id, or a new unmonitored volume with no day
         * count when none matches or volumes is empty.
         */
        private OnDiskArchivingModel.Volume getOrCreateVolume(String id) {
            if (volumes.isPresent()) {
                for (OnDiskArchivingModel.Volume volume : volumes.get()) {
                    if (volume.getId().equals(id)) {
                        return volume;
                    }
                }
            }
            return new OnDiskArchivingModel.Volume(id, false, OptionalInt.empty());
        }

        /**
         * Creates the list on first use, then replaces the first volume with the same id in place,
         * keeping its position, or appends. Example: with [a, b], replacing b keeps it at index 1,
         * and adding c gives [a, b, c].
         */
        private void addOrReplaceVolume(OnDiskArchivingModel.Volume volume) {
            final List<OnDiskArchivingModel.Volume> list;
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
         * Linear search that returns the index of the first match, or empty if there is none.
         */
        private static OptionalInt volumeIndexById(List<OnDiskArchivingModel.Volume> list, String id) {
            for (int i = 0; i < list.size(); ++i) {
                if (list.get(i).getId().equals(id)) {
                    return OptionalInt.of(i);
                }
            }
            return OptionalInt.empty();
        }

        /**
         * Passes the builder's current volumes to the new mock.
         */
        RehydrationServiceMock build() {
            return new RehydrationServiceMock(bypassInstallation, doNotVerify, doNotInstall, volumes);
        }
    }
}
