/*
 * Supplies a new HashedPayloadWriter on each call, built from the smoke signals accumulator passed
 * in and the backup accumulator held since construction.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.payload.HashedPayloadWriter;
import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.cloud.StoragePlatformException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

public class HashedPayloadWriterFactory implements MountPointPayloadWriterFactory {
	/**
	 * Passed to every writer this factory returns.
	 */
	private final BackupAccumulator accumulator;

	public HashedPayloadWriterFactory(BackupAccumulator accumulator) {
		this.accumulator = accumulator;
	}

    @Override
	public MountPointPayloadWriter openPayloadWriter(String mountPointFullPath, MountPointBackupOutputControl mountOutput, BackupMountReader mountReader, AtomicInteger stopItemId,
													 SmokeSignalsAccumulator smokeSignalsAccumulator) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, StoragePlatformException {
		return new HashedPayloadWriter(smokeSignalsAccumulator, accumulator);
	}

}
