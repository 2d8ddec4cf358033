/*
 * Opens the payload writer for one mount point by delegating to the mount's output control. Before
 * that, it chooses a full or partial payload and creates per-call progress and performance
 * trackers over the shared accumulator. The same cancellation token object given at construction
 * is handed to every writer opened here. stopItemId and the smoke signal accumulator pass through
 * unchanged.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backup.statistics.BackupPerformanceService;
import com.jalvelio.cloud.BackupProgressCallback;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.payload.PayloadType;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

/**
 * Creates payload writers with all the necessary parameters
 * 
 */
public class PayloadWriterFactory implements MountPointPayloadWriterFactory {
	/*
	 * The current backup situation's state.
	 */
	private final BackupAccumulator accumulator;
	
	/*
	 * Cancellation token to track if the user canceled the backup.
	 */
	private final CancellationToken cancellationToken;
	
	public PayloadWriterFactory(
		final BackupAccumulator accumulator,
		final CancellationToken cancellationToken) {
		this.accumulator = accumulator;
		this.cancellationToken = cancellationToken;
	}

	
	@Override
	public MountPointPayloadWriter openPayloadWriter(
		final String mountPointFullPath,
		final MountPointBackupOutputControl mountOutput,
		final BackupMountReader mountReader,
		final AtomicInteger stopItemId,
		final SmokeSignalsAccumulator smokeSignalsAccumulator)
			throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, StoragePlatformException, KeyStoreException, KeyManagementException {
		// New callback and tracker objects are made for each writer, but both are built over the
		// one accumulator held by this factory.
		final BackupProgressCallback progressCallback = new BackupProgressCallbackSimple(accumulator);
		final BackupPerformance backupPerformanceTracker = new BackupPerformanceService(accumulator);
		
		// without a previous index every item has to be written
		return mountOutput.openPayloadWriter(
			mountPointFullPath,
			mountReader.getIndexReader() == null ?
				PayloadType.FULL : 
				PayloadType.PARTIAL,
			stopItemId,
			progressCallback,
			cancellationToken,
			smokeSignalsAccumulator,
			backupPerformanceTracker);
	}
}
