/*
 * Holds a backup set's name, id and extra properties as a value; the constructor rejects a null
 * for any of them, so equals and hashCode compare the fields without null checks.
 */
package com.jalvelio.backupset;

import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

/**
 * A backup set as recorded in an index header: its name, id and extra properties.
 */
public class BackupSetInfo {
    private final String name;
    private final UUID uuid;
    private final ExtraMap extra;

    public BackupSetInfo(String name, UUID uuid, ExtraMap extra) {
        this.name = Preconditions.checkNotNull(name, "name");
        this.uuid = Preconditions.checkNotNull(uuid, "uuid");
        this.extra = Preconditions.checkNotNull(extra, "extra");
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public ExtraMap getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Classes are compared exactly, so an instance of a subclass never equals a BackupSetInfo.
        if (o == null || getClass() != o.getClass()) return false;
        BackupSetInfo that = (BackupSetInfo) o;
        return name.equals(that.name) && uuid.equals(that.uuid) && extra.equals(that.extra);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, uuid, extra);
    }

    @Override
    public String toString() {
        // The extra properties are left out, so two sets that differ only in extra print alike yet
        // are not equal.
        return "BackupSetInfo{" +
                "name='" + name + '\'' +
                ", uuid=" + uuid +
                '}';
    }
}
