/*
 * JSON record of one snapshot set: its id, its backup date and the volumes it covers, each pairing
 * a volume id with a snapshot id. Jackson builds instances through the annotated constructors and
 * writes them back out through the getters. The equals and hashCode methods use every field, so
 * whole entries and their volumes can be matched by value.
 */
package com.jalvelio.vss.snapshot;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Null or empty fields, such as an empty volumes list, are left out of the written JSON.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class VssSnapshotRegistryEntry {
    private final String snapshotSetId;

    private final String backupDate;

    private final List<Volume> volumes;

    /**
     * A missing or null volumes property becomes an empty list, so getVolumes never returns null;
     * a given list is kept as passed, not copied.
     */
    public VssSnapshotRegistryEntry(@JsonProperty("snapshotSetId") String snapshotSetId,
                                    @JsonProperty("backupDate") String backupDate,
                                    @JsonProperty("volumes") List<Volume> volumes) {
        this.snapshotSetId = snapshotSetId;
        this.backupDate = backupDate;
        this.volumes = volumes == null ? Collections.emptyList() : volumes;
    }

    public String getSnapshotSetId() {
        return snapshotSetId;
    }

    public String getBackupDate() {
        return backupDate;
    }

    public List<Volume> getVolumes() {
        return volumes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals a plain entry.
        if (o == null || getClass() != o.getClass()) return false;
        VssSnapshotRegistryEntry that = (VssSnapshotRegistryEntry) o;
        // Volume lists compare element by element in order, so the same volumes in a different
        // order make two entries unequal.
        return Objects.equals(snapshotSetId, that.snapshotSetId) && Objects.equals(backupDate, that.backupDate) && Objects.equals(volumes, that.volumes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(snapshotSetId, backupDate, volumes);
    }

    /**
     * Null ids are left out when written, following the same rule as the outer class.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public static class Volume {
        private final String volumeId;
        private final String snapshotId;

        public Volume(@JsonProperty("volumeId") String volumeId, @JsonProperty("snapshotId") String snapshotId) {
            this.volumeId = volumeId;
            this.snapshotId = snapshotId;
        }

        public String getVolumeId() {
            return volumeId;
        }

        public String getSnapshotId() {
            return snapshotId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Volume volume = (Volume) o;
            return Objects.equals(volumeId, volume.volumeId) && Objects.equals(snapshotId, volume.snapshotId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(volumeId, snapshotId);
        }
    }
}
