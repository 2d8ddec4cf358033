/*
 * Spring component that turns a BackupInfo into a BackupMountPayloadInputProvider by building one
 * SnapshotPayloadInput and wrapping it in two adapters. For every mount, the provider adapter
 * returns an input adapter bound to that mount's path. The input adapter connects the path through
 * the connection manager and opens item data lookups on the shared snapshot input, using a new
 * tracking channel factory each time. Closing the provider adapter does nothing, so it never
 * releases the snapshot input it holds.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.BackupMountPayloadInputProvider;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.restore.BackupMountPayloadInput;
import com.jalvelio.restore.RestoreExecutionAccumulator;
import com.jalvelio.restore.RestoreItemDataLookup;
import com.jalvelio.scan.MountInput;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;

import java.io.IOException;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SnapshotBackupMountPayloadInputProviderFactoryImpl implements SnapshotBackupMountPayloadInputProviderFactory {

    private final SnapshotPayloadInputFactory inputFactory;

    @Autowired
    SnapshotBackupMountPayloadInputProviderFactoryImpl(SnapshotPayloadInputFactory inputFactory) {
        this.inputFactory = inputFactory;
    }

    @Override
    public BackupMountPayloadInputProvider create(BackupInfo backupInfo) throws IOException {
        return new BackupMountPayloadInputProviderAdapter(inputFactory.create(backupInfo));
    }

    private static class BackupMountPayloadInputProviderAdapter implements BackupMountPayloadInputProvider {

        private final SnapshotPayloadInput input;

        BackupMountPayloadInputProviderAdapter(SnapshotPayloadInput input) {
            this.input = input;
        }

        @Override
        public Optional<BackupMountPayloadInput> getInput(TreePath mountPath, UUID mountId) {
            return Optional.of(new BackupMountPayloadInputAdapter(input, mountPath));
        }

        @Override
        public void close() {
        }

    }

    private static class BackupMountPayloadInputAdapter implements BackupMountPayloadInput {

        private final Logger LOGGER = LoggerFactory.getLogger(BackupMountPayloadInputAdapter.class);

        private final SnapshotPayloadInput input;
        private final TreePath mountPath;

        BackupMountPayloadInputAdapter(SnapshotPayloadInput input, TreePath mountPath) {
            this.input = input;
            this.mountPath = mountPath;
        }

        @Override
        public RestoreItemDataLookup openItemDataLookup(String payloadName, int payloadIndex, int payloadCount, DecryptionService decryption, SecureKey backupKey, long totalSize,
                                                        RangeList rangeList, RestoreExecutionAccumulator restoreExecutionAccumulator) throws IOException {
            // Only mountPath, decryption and the accumulator are used; payloadName, payloadIndex,
            // payloadCount, backupKey, totalSize and rangeList play no part. Each call builds a
            // new tracker factory around the accumulator.
            return this.input.openItemDataLookup(this.mountPath,
                                                 decryption,
                                                 new SeeekableByteChannelTrackerFactoryImpl(restoreExecutionAccumulator));
        }

        @Override
        public void connectPath(MountInput.ConnectionManager connectionManager) {
            // Unlike the online input, this one connects its mount path through the given manager.
            connectionManager.connect(this.mountPath);
        }

    }
}
