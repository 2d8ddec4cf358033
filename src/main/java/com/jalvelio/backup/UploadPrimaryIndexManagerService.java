/*
 * Handles the primary index. It stores the digest of the bytes fed to the shared MessageDigest in
 * the hashed-index provider. It then uploads the index, records its size and renames the local
 * index file by appending the suffix. A staged handler holding the same provider compares its own
 * digest against the stored one.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.file.FileService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UploadPrimaryIndexManagerService implements IndexManagerService {

    private final Logger LOGGER = LoggerFactory.getLogger(UploadPrimaryIndexManagerService.class);

    private final BackupAccumulator accumulator;
    private final MountPointBackupOutputControl mountOutput;
    private final String suffix;
    private final FileService fileService;
    private final HashedIndexProvider hashedIndexProvider;
    private final MessageDigest messageDigest;

    public UploadPrimaryIndexManagerService(BackupAccumulator accumulator,
                                            MountPointBackupOutputControl mountOutput,
                                            String suffix,
                                            FileService fileService,
                                            HashedIndexProvider hashedIndexProvider,
                                            MessageDigest messageDigest) {
        this.accumulator = accumulator;
        this.mountOutput = mountOutput;
        this.suffix = suffix;
        this.fileService = fileService;
        this.hashedIndexProvider = hashedIndexProvider;
        this.messageDigest = messageDigest;
    }

    @Override
    public void handleIndex(String mountPointDisplayPath) throws IOException, StoragePlatformException {
        LOGGER.debug("Upload index for {} ({})", mountPointDisplayPath, mountOutput.getMountId());
        MountPointBackupOutput primary = mountOutput.getPrimary();
        // digest() finishes the hash and resets the MessageDigest, so the stored value covers only
        // the bytes fed before this call.
        hashedIndexProvider.setDigestedHashedIndex(messageDigest.digest());

        mountOutput.uploadIndex();
        accumulator.setIndexSize(mountOutput.getIndexSize());

        Path indexPath = primary.getIndexPath();
        // The path comes from the primary output fetched at the start, and a path with no file
        // name fails the null check. For an index named idx and the suffix .old, the file becomes
        // idx.old in the same directory.
        fileService.move(indexPath, indexPath.resolveSibling(Preconditions.checkNotNull(indexPath.getFileName(), "file name").toString().concat(suffix)));
    }
}
