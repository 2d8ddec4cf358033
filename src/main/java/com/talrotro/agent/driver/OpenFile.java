package com.talrotro.agent.driver;

import com.sun.jna.platform.win32.WinNT;

/**
 * A file that some process holds open, as reported by the agent driver: the volume it is on, its
 * file id on that volume and the access that was granted to the handle.
 */
public class OpenFile {

    /**
     * Access rights that let the holder change the file's data.
     */
    private static final int WRITE_ACCESS_MASK = WinNT.FILE_WRITE_DATA | WinNT.FILE_APPEND_DATA
            | WinNT.GENERIC_WRITE | WinNT.GENERIC_ALL;

    private final long volumeSerialNumber;
    private final long fileId;
    private final int grantedAccess;

    OpenFile(long volumeSerialNumber, long fileId, int grantedAccess) {
        this.volumeSerialNumber = volumeSerialNumber;
        this.fileId = fileId;
        this.grantedAccess = grantedAccess;
    }

    /**
     * The serial number of the volume, an unsigned 32-bit value.
     */
    public long getVolumeSerialNumber() {
        return volumeSerialNumber;
    }

    /**
     * The 64-bit file id (file index) of the file on its volume.
     */
    public long getFileId() {
        return fileId;
    }

    /**
     * True when the handle holds any one of the rights in WRITE_ACCESS_MASK, so an append-only or
     * generic-all handle counts as writing; read-only rights give false.
     */
    public boolean isWriteAccess() {
        return (grantedAccess & WRITE_ACCESS_MASK) != 0;
    }

    @Override
    public String toString() {
        // All three values are printed in hex with no 0x prefix.
        return "OpenFile{volumeSerialNumber=" + Long.toHexString(volumeSerialNumber)
                + ", fileId=" + Long.toHexString(fileId)
                + ", grantedAccess=" + Integer.toHexString(grantedAccess) + '}';
    }
}
