package com.jalvelio.backup;

import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.restore.BackupMountPayloadInput;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

/**
 * Gives payload input per mount path and mount id; close may fail with IO or storage platform
 * errors.
 */
public interface BackupMountPayloadInputProvider extends AutoCloseable {
    Optional<BackupMountPayloadInput> getInput(TreePath mountPath, UUID mountId);

    @Override
    void close() throws IOException, StoragePlatformException;
}
