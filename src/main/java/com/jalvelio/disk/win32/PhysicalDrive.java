package com.jalvelio.disk.win32;

import com.jalvelio.scan.Device;
import com.google.common.base.Preconditions;

/**
 * A physical disk of a volume, identified by its disk number; its name is the device path that
 * CreateFile opens, \\.\PhysicalDriveN.
 */
class PhysicalDrive implements Device {

    private final int id;

    PhysicalDrive(int id) {
        // Rejecting negatives keeps a minus sign out of the device path.
        Preconditions.checkArgument(id >= 0, "negative drive id: %s", id);
        this.id = id;
    }

    int getId() {
        return id;
    }

    @Override
    public String getName() {
        // Each backslash is doubled in Java source; id 2 gives \\.\PhysicalDrive2.
        return "\\\\.\\PhysicalDrive" + id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PhysicalDrive that = (PhysicalDrive) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Equal drives share an id, so the id itself serves as the hash.
        return id;
    }

    @Override
    public String toString() {
        return "PhysicalDrive{" +
            "id=" + id +
            '}';
    }
}
