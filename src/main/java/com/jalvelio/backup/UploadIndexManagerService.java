/*
 * Uploads the index through the output control and then records the index size in the shared
 * accumulator, without checking whether the index changed.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.cloud.StoragePlatformException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadIndexManagerService implements IndexManagerService {

    private final Logger LOGGER = LoggerFactory.getLogger(UploadIndexManagerService.class);

    private final BackupAccumulator accumulator;
    private final MountPointBackupOutputControl mountOutput;

    public UploadIndexManagerService(BackupAccumulator accumulator, MountPointBackupOutputControl mountOutput) {
        this.accumulator = accumulator;
        this.mountOutput = mountOutput;
    }

    @Override
    public void handleIndex(String mountPointDisplayPath) throws IOException, StoragePlatformException {
        LOGGER.debug("Upload index for {} ({})", mountPointDisplayPath, mountOutput.getMountId());
        mountOutput.uploadIndex();

        // Reached only if uploadIndex returns normally; a failed upload leaves the recorded index
        // size as it was.
        accumulator.setIndexSize(mountOutput.getIndexSize());
    }
}
