/*
 * Fallback scheme that runs the sfdisk executable with --dump on the device's name. It returns the
 * textual output as UTF-8 bytes in a single Disk.Data whose first argument is 0L.
 */
package com.jalvelio.service.fsr.linux.partition;

import com.jalvelio.common.system.Exec;
import com.jalvelio.service.fsr.linux.meta.Disk;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

class SfDiskScheme extends PartitionTableReader.ApplicableScheme {

    private final DiskReader disk;

    public SfDiskScheme(DiskReader disk) {
        this.disk = disk;
    }

    @Override
    public List<Disk.Data> readPartitionTableData() throws IOException {
        try {
            return Collections.singletonList(
                    new Disk.Data(0L, getPartitionTablesUsingSfdisk(disk.getDeviceName())));
        } catch (InterruptedException e) {
            PartitionTableReader.LOGGER.debug("Interrupted during getting partition table using sfdisk", e);
            // If the process wait is interrupted, the caller gets no sfdisk entry instead of an
            // exception. An IOException still reaches the caller.
            return Collections.emptyList();
        }
    }

    private byte[] getPartitionTablesUsingSfdisk(String device) throws IOException, InterruptedException {
        PartitionTableReader.LOGGER.debug("Gather disk partition tables");

        List<String> lines = Exec.execute(Exec.findExecutable("sfdisk"), "--dump", device);
        // The output lines are rejoined with a trailing newline, so ["a", "b"] becomes "a\nb\n".
        return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8);

    }
}
