/*
 * Uploads the staged index only when its digest differs from the one the primary handler stored in
 * the shared provider, and records the index size either way. If no digest has been stored yet,
 * Arrays.equals gets null, finds no match and the upload happens.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.cloud.StoragePlatformException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadStagedIndexManagerService implements IndexManagerService {

    private final Logger LOGGER = LoggerFactory.getLogger(UploadStagedIndexManagerService.class);

    private final BackupAccumulator accumulator;
    private final MountPointBackupOutputControl mountOutput;
    private final HashedIndexProvider hashedIndexProvider;
    /**
     * digest() is taken once per handleIndex call and resets this object, so each call hashes only
     * the bytes fed since the previous digest.
     */
    private final MessageDigest messageDigest;

    public UploadStagedIndexManagerService(BackupAccumulator accumulator,
                                           MountPointBackupOutputControl mountOutput,
                                           HashedIndexProvider hashedIndexProvider,
                                           MessageDigest messageDigest) {
        this.accumulator = accumulator;
        this.mountOutput = mountOutput;
        this.hashedIndexProvider = hashedIndexProvider;
        this.messageDigest = messageDigest;
    }

    @Override
    public void handleIndex(String mountPointDisplayPath) throws IOException, StoragePlatformException {
        // Only upload the index when its digest differs from the one recorded for the primary index
        if (!Arrays.equals(hashedIndexProvider.getDigestedHashedIndex(), messageDigest.digest())) {
            LOGGER.debug("Upload index for {} ({})", mountPointDisplayPath, mountOutput.getMountId());
            mountOutput.uploadIndex();
        } else {
            LOGGER.debug("Index not re-uploaded for {} ({})", mountPointDisplayPath, mountOutput.getMountId());
        }

        // Runs in both branches, so a skipped upload still records the size the output control
        // reports.
        accumulator.setIndexSize(mountOutput.getIndexSize());
    }
}
