/*
 * Device standing for a volume that has no known drive, identified and compared solely by its
 * volume name.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.scan.Device;
import com.google.common.base.Preconditions;

class UnknownDrive implements Device {

    private final String volumeName;

    /**
     * A null name throws NullPointerException and an empty name throws IllegalArgumentException,
     * so getName always gets a non-empty suffix.
     */
    UnknownDrive(String volumeName) {
        Preconditions.checkNotNull(volumeName, "volumeName");
        Preconditions.checkArgument(! volumeName.isEmpty(), "volumeName empty");
        this.volumeName = volumeName;
    }

    @Override
    public String getName() {
        // The Java literal yields the prefix \\?\UnknownDrive, so the volume name Vol1 gives
        // \\?\UnknownDriveVol1.
        return "\\\\?\\UnknownDrive" + volumeName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnknownDrive that = (UnknownDrive) o;

        return volumeName.equals(that.volumeName);
    }

    @Override
    public int hashCode() {
        return volumeName.hashCode();
    }

    @Override
    public String toString() {
        return "UnknownDrive{" +
            "volumeName=" + volumeName +
            '}';
    }
}
