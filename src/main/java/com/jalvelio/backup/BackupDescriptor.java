/*
 * Identifies one backup by its storage platform backup type, its location path and its date in
 * whole epoch seconds, all checked at construction. Equality, hashing and ordering each use all
 * three fields. Ordering sorts by date first, then type, then path, so a sorted collection of
 * descriptors runs from oldest to newest.
 */
package com.jalvelio.backup;

import com.jalvelio.StoragePlatformBackupType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import jakarta.annotation.Nonnull;

import java.time.Instant;

/**
 * A descriptor which shall suffice to find a single backup on a single storage platform
 */
public class BackupDescriptor implements Comparable<BackupDescriptor> {

    private final StoragePlatformBackupType type;
    private final long dateInSeconds;
    private final String path;

    /**
     * Truncates the Instant to whole seconds, so two instants within the same second give equal
     * descriptors.
     */
    public BackupDescriptor(final StoragePlatformBackupType type, final String path, final Instant date) {
        this(type, path, date.getEpochSecond());
    }

    public BackupDescriptor(final StoragePlatformBackupType type, final String path, final long dateInSeconds) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(path, "path");
        // Dates before the epoch are rejected with IllegalArgumentException; zero is allowed.
        Preconditions.checkArgument(dateInSeconds >= 0, "date %s must be non-negative", dateInSeconds);
        this.type = type;
        this.path = path;
        this.dateInSeconds = dateInSeconds;
    }

    /**
     * @return the storage platform backup type
     */
    public StoragePlatformBackupType getType() {
        return type;
    }

    /**
     * @return the path where the backup is located
     */
    public String getPath() {
        return path;
    }

    public long getDateInSeconds() {
        return dateInSeconds;
    }

    public Instant getDate() {
        return Instant.ofEpochSecond(dateInSeconds);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final BackupDescriptor that = (BackupDescriptor) o;

        if (dateInSeconds != that.dateInSeconds) {
            return false;
        }
        if (type != that.type) {
            return false;
        }
        return path.equals(that.path);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        // Long.hashCode folds the high and low 32 bits of the date together before mixing.
        result = 31 * result + Long.hashCode(dateInSeconds);
        result = 31 * result + path.hashCode();
        return result;
    }

    @Override
    public int compareTo(@Nonnull final BackupDescriptor other) {
        // Types are compared by their natural order and paths by String order. For example, a
        // descriptor dated 100 sorts before one dated 200, whatever their types or paths.
        return ComparisonChain.start()
                .compare(dateInSeconds, other.getDateInSeconds())
                .compare(type, other.getType())
                .compare(path, other.getPath())
                .result();
    }

    @Override
    public String toString() {
        return "BackupDescriptor{" +
                "type=" + type +
                ", dateInSeconds=" + dateInSeconds +
                ", path='" + path + '\'' +
                '}';
    }
}
