/*
 * The GPT scheme for the partition table reader. It collects, in a fixed order, the primary
 * header, the primary partition entries, the backup header and the backup entries, each as a
 * Disk.Data with its offset on the disk.
 */
package com.jalvelio.service.fsr.linux.partition;

import com.jalvelio.service.fsr.linux.meta.Disk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class GptScheme extends PartitionTableReader.ApplicableScheme {

    private final GptBufferReader gptBufferReader;
    private final DiskReader disk;

    GptScheme(DiskReader disk, GptBufferReader gptBufferReader) {
        this.gptBufferReader = gptBufferReader;
        this.disk = disk;
    }

    @Override
    public List<Disk.Data> readPartitionTableData() throws IOException {
        List<Disk.Data> result = new ArrayList<>();

        PartitionTableReader.LOGGER.debug("Dumping GPT header for disk {}", disk.getDeviceName());
        // The primary header comes from the buffer GptBufferReader already loaded. Only the entry
        // arrays and the backup header need further disk reads.
        result.add(gptBufferReader.getGptHeader());
        PartitionTableReader.LOGGER.debug("Dumping GPT entries for disk {}", disk.getDeviceName());
        result.add(gptBufferReader.getGptPartitionEntries());

        PartitionTableReader.LOGGER.debug("Dumping alternate GPT header for disk {}", disk.getDeviceName());
        // Reads the backup location from the primary header. A read error here aborts the method,
        // discarding the primary items already collected.
        GptBufferReader.AlternateBufferReader gptAlternateBufferReader = gptBufferReader.getAlternateBufferReader();
        result.add(gptAlternateBufferReader.getGptHeader());
        PartitionTableReader.LOGGER.debug("Dumping alternate GPT entries for disk {}", disk.getDeviceName());
        result.add(gptAlternateBufferReader.getGptPartitionEntries());
        return result;
    }
}
