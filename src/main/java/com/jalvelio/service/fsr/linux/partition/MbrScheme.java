/*
 * The MBR scheme for the partition table reader. It returns the MBR and every extended table that
 * MbrBufferReader reaches.
 */
package com.jalvelio.service.fsr.linux.partition;

import com.jalvelio.service.fsr.linux.meta.Disk;

import java.io.IOException;
import java.util.List;

class MbrScheme extends PartitionTableReader.ApplicableScheme {

    private final MbrBufferReader mbrBufferReader;

    MbrScheme(MbrBufferReader mbrBufferReader) {
        this.mbrBufferReader = mbrBufferReader;
    }

    @Override
    public List<Disk.Data> readPartitionTableData() throws IOException {
        return mbrBufferReader.getPartitionTableData();
    }
}
