/*
 * Immutable set of five filesystem locations carried as plain strings: data, log, default restore,
 * snapshot disk backup and snapshot disk restore paths. Jackson builds it through the annotated
 * constructor and always writes all five keys, null included. Nothing is validated or normalised,
 * so equality is pure string comparison: "/data" and "/data/" are different paths to equals and
 * hashCode.
 */
package com.jalvelio.dto.app;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * ALWAYS keeps null paths in the JSON as explicit nulls, so every key is present.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class LocationInfo {

    private final String dataPath;
    private final String logPath;
    private final String restoreDefaultPath;
    private final String snapshotDiskBackupPath;
    private final String snapshotDiskRestorePath;

    /**
     * Arguments are stored as given; a null path stays null.
     */
    @JsonCreator
    public LocationInfo(@JsonProperty("dataPath") String dataPath,
                        @JsonProperty("logPath") String logPath,
                        @JsonProperty("restoreDefaultPath") String restoreDefaultPath,
                        @JsonProperty("snapshotDiskBackupPath") String snapshotDiskBackupPath,
                        @JsonProperty("snapshotDiskRestorePath") String snapshotDiskRestorePath) {
        this.dataPath = dataPath;
        this.logPath = logPath;
        this.restoreDefaultPath = restoreDefaultPath;
        this.snapshotDiskBackupPath = snapshotDiskBackupPath;
        this.snapshotDiskRestorePath = snapshotDiskRestorePath;
    }

    public String getDataPath() {
        return dataPath;
    }

    public String getLogPath() {
        return logPath;
    }

    public String getRestoreDefaultPath() {
        return restoreDefaultPath;
    }

    public String getSnapshotDiskBackupPath() {
        return snapshotDiskBackupPath;
    }

    public String getSnapshotDiskRestorePath() {
        return snapshotDiskRestorePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocationInfo)) return false;
        LocationInfo that = (LocationInfo) o;
        // Null-safe comparison field by field, in the same five fields that hashCode uses, keeping
        // the two consistent.
        return Objects.equals(dataPath, that.dataPath) &&
                Objects.equals(logPath, that.logPath) &&
                Objects.equals(restoreDefaultPath, that.restoreDefaultPath) &&
                Objects.equals(snapshotDiskBackupPath, that.snapshotDiskBackupPath) &&
                Objects.equals(snapshotDiskRestorePath, that.snapshotDiskRestorePath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataPath, logPath, restoreDefaultPath,
                snapshotDiskBackupPath, snapshotDiskRestorePath);
    }

    @Override
    public String toString() {
        // Each path is quoted, so a null path prints as 'null' and an empty one as ''.
        return "LocationInfo{" +
                "dataPath='" + dataPath + '\'' +
                ", logPath='" + logPath + '\'' +
                ", restoreDefaultPath='" + restoreDefaultPath + '\'' +
                ", snapshotDiskBackupPath='" + snapshotDiskBackupPath + '\'' +
                ", snapshotDiskRestorePath='" + snapshotDiskRestorePath + '\'' +
                '}';
    }

}
