package com.jalvelio.disk.win32;

import com.jalvelio.scan.Device;
import com.jalvelio.scan.Volume;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines the physical sector size of the files in a Windows volume.
 * The sector size of the first physical drive of the volume is returned.
 *
 * If this class cannot determine the sector size (likely because we are running as a
 * non-administrative user) 4K is returned by default.
 *
 */
class Win32SectorSizeQuery implements SectorSizeQuery {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoragePropertyQuery.class);

    private final Win32DiskApi diskApi;
    private final Volume volume;
    /**
     * Zero means not yet computed; once set, the value is cached for the life of this object.
     */
    private int sectorSize;

    Win32SectorSizeQuery(Win32DiskApi diskApi, Volume volume) {
        this.diskApi = diskApi;
        this.volume = volume;
    }

    /**
     * Returns the first PhysicalDrive among the volume devices, or null when it has none, for
     * example when only an UnknownDrive is listed.
     */
    private PhysicalDrive getPhysicalDrive() {
        for (Device device : volume.getDevices()) {
            if (device instanceof PhysicalDrive) {
                return (PhysicalDrive) device;
            }
        }
        return null;
    }

    @Override
    public int getBytesPerPhysicalSector() {

        // Locking on this makes the lazy lookup run once, even with concurrent callers.
        synchronized (this) {
            // Any value already set, including the 4096 fallback, is returned without querying the
            // drive again.
            if (sectorSize != 0) {
                return sectorSize;
            }

            PhysicalDrive drive = getPhysicalDrive();
            if (drive == null) {
                // No physical drive to ask, so fall back to 4096 bytes.
                sectorSize = 4096;
            }
            else {
                // GENERIC_READ, share read/write/delete, OPEN_EXISTING.
                try (SafeFileHandle handle =
                        diskApi.createFile(drive.getName(), Win32Constants.GENERIC_READ, 7,
                                Win32Constants.OPEN_EXISTING, 0)) {
                    // The handle is closed by try-with-resources whether or not the query
                    // succeeds.
                    StorageAccessAlignmentDescriptor descriptor =
                            diskApi.getStorageAccessAlignment(handle);
                    sectorSize = descriptor.getBytesPerPhysicalSector();
                }
                catch (IOException ex) {
                    LOGGER.debug("Could not determine sector size for '{}'", drive.getName(),
                            ex);
                    // A failed open or query is logged only at debug level and falls back to 4096
                    // bytes.
                    sectorSize = 4096;
                }
            }

            return sectorSize;
        }
    }
}
