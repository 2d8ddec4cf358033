/*
 * Defines the single factory call that opens a mount point's payload writer from its output
 * control, the previous backup reader, the shared stop-item counter and a smoke signals
 * accumulator.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.payload.MountPointPayloadWriter;
import com.jalvelio.cloud.StoragePlatformException;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.NoSuchPaddingException;

public interface MountPointPayloadWriterFactory {
  /**
   * The caller owns the returned writer and must close it; the exception list matches the errors
   * execute converts into PayloadProduceException.
   */
  MountPointPayloadWriter openPayloadWriter(
    String mountPointDisplayPath,
    MountPointBackupOutputControl outputControl,
    BackupMountReader backupMountReader,
    AtomicInteger stopItemId,
    SmokeSignalsAccumulator smokeSignalsAccumulator
  ) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, StoragePlatformException, KeyStoreException, KeyManagementException;
}
