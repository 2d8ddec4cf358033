/*
 * Value object that describes how a client is initialized for backup: the backup type, a system
 * state flag, whether writers take part, and writer ids. The constructor and getter both copy the
 * writer array, so a spec cannot change after it is built. Equality and hashing use all four
 * fields, and the writer ids are compared element by element in order.
 */
package com.jalvelio.vss;

import com.jalvelio.vsstypes.VssBackupType;
import com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.UUID;

public class VssBackupSpec {
    private VssBackupType type;
    private boolean systemState;
    private boolean writersEnabled;
    /**
     * Never null, as the constructor enforces, but it may be empty.
     */
    private UUID[] writers;

    // Full backup with writers enabled and no restriction to particular writers
    public static VssBackupSpec discoverAll() {
        return new VssBackupSpec(VssBackupType.FULL, false, true, new UUID[0]);
    }

    // Full backup with writers enabled, restricted to the given writers
    public static VssBackupSpec discoverInfo(UUID... writers) {
        // An empty call such as discoverInfo() is rejected with IllegalArgumentException. A null
        // array fails with NullPointerException when its length is read.
        Preconditions.checkArgument(writers.length > 0);
        return new VssBackupSpec(VssBackupType.FULL, false, true, writers);
    }

    // Full backup with writers disabled
    public static VssBackupSpec fileShareBackup() {
        return new VssBackupSpec(VssBackupType.FULL, false, false, new UUID[0]);
    }

    public VssBackupSpec(VssBackupType type, boolean systemState, boolean writersEnabled, UUID[] writers) {
        Preconditions.checkNotNull(type, "type");
        Preconditions.checkNotNull(writers, "writers");
        this.type = type;
        this.systemState = systemState;
        this.writersEnabled = writersEnabled;
        // Copied so that later writes to the caller's array cannot change this spec.
        this.writers = Arrays.copyOf(writers, writers.length);
    }

    public VssBackupType getType() {
        return type;
    }

    public boolean isSystemState() {
        return systemState;
    }

    public boolean isWritersEnabled() {
        return writersEnabled;
    }

    public UUID[] getWriters() {
        // Returns a copy, so writes by callers never reach the stored ids.
        return Arrays.copyOf(writers, writers.length);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VssBackupSpec that = (VssBackupSpec) o;

        if (systemState != that.systemState) return false;
        if (writersEnabled != that.writersEnabled) return false;
        if (type != that.type) return false;
        // Order counts, so specs with writers {a, b} and {b, a} are unequal, and their hashCode
        // values usually differ.
        return Arrays.equals(writers, that.writers);
    }

    @Override
    public int hashCode() {
        int result = type.hashCode();
        result = 31 * result + (systemState ? 1 : 0);
        result = 31 * result + (writersEnabled ? 1 : 0);
        result = 31 * result + Arrays.hashCode(writers);
        return result;
    }
}
