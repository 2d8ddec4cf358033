package com.jalvelio.service.fsr.linux.partition;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Raw sector access to one disk; LBAs are in units of getLogicalSectorSize bytes.
 */
public interface DiskReader {
    /**
     * @param startLBA first LBA to read, 0 is the first LBA of the disk
     * @param count    number of logical block addresses to read
     * @return a ByteBuffer containing the disk data
     * @throws IOException if reading the disk failed
     */
    ByteBuffer readLogicalSectors(long startLBA, int count) throws IOException;

    int getLogicalSectorSize();

    String getDeviceName();
}
