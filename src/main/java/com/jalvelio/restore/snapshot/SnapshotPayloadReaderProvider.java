/*
 * Serves payload readers for restores from a snapshot's payload file, named after the index id
 * under the snapshot path. The first call to from() opens the file, builds one PayloadReader and
 * checks the header's index id. Later calls return that same reader until close(). An optional
 * factory supplies a reader for referenced payloads. closed() only clears the open flag, while
 * close() also releases the channel and readers.
 */
package com.jalvelio.restore.snapshot;

import com.jalvelio.common.Closeables;
import com.jalvelio.common.channel.SuppressCloseSeekableByteChannel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.restore.PayloadReaderProvider;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.jalvelio.snapshot.PayloadHeader;
import com.jalvelio.snapshot.PayloadReader;
import com.jalvelio.snapshot.SeekableByteChannelSnapshotDataInput;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplier;
import com.jalvelio.snapshot.SnapshotReferencedPayloadReaderSupplierFactory;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.UUID;

public class SnapshotPayloadReaderProvider implements PayloadReaderProvider {

  private final Path snapshotPath;
  private final UUID indexId;
  private final SnapshotReferencedPayloadReaderSupplierFactory referencedPayloadReaderSupplierFactory;
  private final DecryptionService decryption;
  private final SecureKey backupKey;
  private final FileService fileService;
  /**
   * The channel, reader and referencedReader fields stay null until the first from() call and go
   * back to null after close().
   */
  private boolean open = true;
  private SnapshotReferencedPayloadReaderSupplier referencedReader = null;
  private SeekableByteChannel channel = null;
  private PayloadReader reader = null;

  /**
   * Any positive offset throws. An offset of zero or less lets the restore go on from the start.
   */
  private void verifyThatOffsetIsNotInUse(long firstItemOffset) {
    if (firstItemOffset > 0) {
      throw new UnsupportedOperationException(
          "Restoring from offset not presently supported for restores from an offline source"
      );
    }
  }

  /**
   * Passes a null factory, so no referenced-payload reader is ever created and the PayloadReader
   * gets null for it.
   */
  public SnapshotPayloadReaderProvider(
      Path snapshotPath,
      UUID indexId,
      DecryptionService decryption,
      SecureKey backupKey,
      FileService fileService
  ) {
    this(snapshotPath, indexId, null, decryption, backupKey, fileService);
  }

  public SnapshotPayloadReaderProvider(
      Path snapshotPath,
      UUID indexId,
      SnapshotReferencedPayloadReaderSupplierFactory referencedPayloadReaderSupplierFactory,
      DecryptionService decryption,
      SecureKey backupKey,
      FileService fileService
  ) {
    this.snapshotPath = snapshotPath;
    this.indexId = indexId;
    this.referencedPayloadReaderSupplierFactory = referencedPayloadReaderSupplierFactory;
    this.decryption = decryption;
    this.backupKey = backupKey;
    this.fileService = fileService;
  }

  @Override
  public boolean isOpen() {
    return open;
  }

  @Override
  public PayloadReader from(int id, long totalSize, long firstItemOffset)
      throws IOException {
    // Calling from() after either closed() or close() fails here with IllegalStateException.
    Preconditions.checkState(open, "payload reader provider must be open");
    verifyThatOffsetIsNotInUse(firstItemOffset);
    // Built only once, so the channel, decryption setup and header check happen on the first call.
    // Later calls skip all of them.
    if (reader == null) {
      channel = fileService.newByteChannel(
          snapshotPath.resolve(indexId + ".pi"),
          StandardOpenOption.READ
      );
      SeekableByteChannelSnapshotDataInput input = new SeekableByteChannelSnapshotDataInput(
          new SuppressCloseSeekableByteChannel(channel)
      );
      if (referencedPayloadReaderSupplierFactory != null) {
        referencedReader = referencedPayloadReaderSupplierFactory.create(decryption);
      }
      reader = new PayloadReader(
          backupKey,
          decryption,
          input,
          referencedReader,
          PayloadReader.CancelEntryHandler.UNSUPPORTED
      );

      // The fields are already assigned when the header is read. If the ids don't match, the
      // IllegalStateException leaves the opened resources for close() to release.
      PayloadHeader header = reader.header();
      Preconditions.checkState(indexId.equals(header.getIndexId()), "index and payload data mismatch");
    }
    return reader;
  }

  @Override
  public void closed() {
    // Marks the provider closed without releasing the channel or readers; close() must still be
    // called for that.
    open = false;
  }

  @Override
  public void close()
      throws IOException {
    open = false;
    try {
      Closeables.close(Arrays.asList(channel, reader, referencedReader));
    } finally {
      channel = null;
      reader = null;
      referencedReader = null;
    }
  }
}
