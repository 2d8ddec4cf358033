package com.jalvelio.restore;

import com.jalvelio.common.RangeList;
import com.jalvelio.scan.MountInput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;

import java.io.IOException;

/**
 * The payload data of one backed up mount, read back on restore.
 */
public interface BackupMountPayloadInput {

    /**
     * Lets the input attach to its path through the given connection manager before a lookup is
     * opened.
     */
    void connectPath(MountInput.ConnectionManager connectionManager);

    /**
     * Opens a lookup for the item data of the mount.
     *
     * @param payloadName name of the payload, used in messages
     * @param payloadIndex index of the mount among the restored mounts
     * @param payloadCount number of restored mounts
     * @param decryption decryption service for the payload data
     * @param backupKey key of the backup
     * @param totalSize all payload bytes selected for restore from the mount
     * @param rangeList ids of the items selected for restore
     * @param restoreExecutionAccumulator accumulator that counts the bytes read
     */
    RestoreItemDataLookup openItemDataLookup(String payloadName, int payloadIndex, int payloadCount, DecryptionService decryption,
                                             SecureKey backupKey, long totalSize, RangeList rangeList,
                                             RestoreExecutionAccumulator restoreExecutionAccumulator) throws IOException;
}
