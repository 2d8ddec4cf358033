/*
 * Stages one entry's data in memory until it knows where the entry belongs. If the staged data
 * would reach the buffer's size, it opens a writer from the global factory, replays the start and
 * the buffered bytes, and forwards everything after. If the entry ends, is corrupt, stopped or
 * unchanged while still staged, it opens a writer from the normal factory instead and replays the
 * same way. Once a writer is open every call goes straight to it. The call order is
 * writeEntryStart, any data, then one finishing call.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.backup.payload.MissingItemModifiedException;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;

import java.nio.ByteBuffer;

class StageToGlobalMountPointPayloadEntryWriter implements MountPointPayloadEntryWriter {

  /**
   * Sentinel held until writeEntryStart supplies the real id.
   */
  private static final int INVALID_ITEM_ID = Integer.MIN_VALUE;
  private final boolean primary;
  /**
   * Staging area; its length is the threshold for switching to the global writer.
   */
  private final byte[] buffer;
  /**
   * Scratch array used to replay staged bytes in pieces no larger than its length.
   */
  private final byte[] chunkBuffer;
  private final GlobalContainer.PayloadWriterFactory globalWriterFactory;
  private final GlobalContainer.PayloadWriterFactory normalWriterFactory;
  private int position = 0;

  private int currentItemId = INVALID_ITEM_ID;
  private Thumbprint patchThumbprint = Thumbprint.NONE;
  private MountPointPayloadEntryWriter writer = null;

  StageToGlobalMountPointPayloadEntryWriter(boolean primary, byte[] buffer, byte[] chunkBuffer, GlobalContainer.PayloadWriterFactory globalWriterFactory, GlobalContainer.PayloadWriterFactory normalWriterFactory) {
    this.primary = primary;
    this.buffer = buffer;
    this.chunkBuffer = chunkBuffer;
    this.globalWriterFactory = globalWriterFactory;
    this.normalWriterFactory = normalWriterFactory;
  }

  @Override
  public boolean isPrimary() {
    return this.primary;
  }

  /**
   * Only records the start; it is replayed on whichever writer is opened later.
   */
  @Override
  public void writeEntryStart(int currentItemId, Thumbprint patchThumbprint) {
    this.currentItemId = currentItemId;
    this.patchThumbprint = patchThumbprint;
 }

  private boolean isWriterOpen() {
    return writer != null;
  }

  @Override
  public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
    if (isWriterOpen()) {
      return writer.writeEntryData(dataOffset, dataLength, data);
    }
    // Switches once the new data would fill the buffer. For example, with a 1024-byte buffer and
    // position 1000, 24 bytes gives 1024 >= 1024 and opens the global writer, while 23 bytes is
    // staged and position becomes 1023.
    if  ( position + dataLength >= buffer.length) {
      writer = globalWriterFactory.create();
      writer.writeEntryStart(currentItemId, patchThumbprint);
      int write1 = copyBufferToWriter();
      int write2 = writer.writeEntryData(dataOffset, dataLength, data);
      // Counts the replayed bytes plus whatever the delegate reports for the new data.
      return write1 + write2;
    }
    System.arraycopy(data, dataOffset, buffer, position, dataLength);
    position += dataLength;
    // Nothing has reached a writer yet, so staging reports zero.
    return 0;
  }

  @Override
  public int writeEntryData(int read, ByteBuffer chunk, int block1Len, Hash footprint1, int block2Len, Hash footprint2, byte[] prevFootprint1, byte[] prevFootprint2) {
    if (isWriterOpen()) {
      return writer.writeEntryData(read, chunk, block1Len, footprint1, block2Len, footprint2, prevFootprint1, prevFootprint2);
    }
    // While staging, the bytes are taken from the chunk's backing array starting at index 0, and
    // the block footprints are not kept.
    return writeEntryData(0, read, chunk.array());
  }

  /**
   * Used by the finishing calls: an entry that ended before filling the buffer goes to the normal
   * writer.
   */
  private int writeToNormalIfNeeded() {
    if (isWriterOpen()) {
      return 0;
    }
    writer = normalWriterFactory.create();
    writer.writeEntryStart(currentItemId, patchThumbprint);
    return copyBufferToWriter();
  }

  private int copyBufferToWriter() {
    int offset = 0;
    // Replays in scratch-sized pieces. For example, 2500 staged bytes with a 1024-byte chunkBuffer
    // are sent as 1024, 1024 and 452, and 2500 is returned; the delegate's own return values are
    // not added.
    for (; offset < position;) {
      int length = Math.min(chunkBuffer.length, position - offset);
      System.arraycopy(buffer, offset, chunkBuffer, 0, length);
      writer.writeEntryData(0, length, chunkBuffer);
      offset += length;
    }
    return offset;
  }

  @Override
  public int writeEntryEnd(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) throws MissingItemModifiedException {
    int write1 = writeToNormalIfNeeded();
    int write2 = writer.writeEntryEnd(currentItemId, thumbprint, hardLinkTracker);
    return write1 + write2;
  }

  @Override
  public int entryCorrupt(int currentItemId) {
    int write1 = writeToNormalIfNeeded();
    int write2 = writer.entryCorrupt(currentItemId);
    return write1 + write2;
  }

  @Override
  public int entryStopped(int currentItemId) {
    int write1 = writeToNormalIfNeeded();
    int write2 = writer.entryStopped(currentItemId);
    return write1 + write2;
  }

  @Override
  public int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
    int write1 = writeToNormalIfNeeded();
    int write2 = writer.entryUnchanged(currentItemId, thumbprint, hardLinkTracker);
    return write1 + write2;
  }

  @Override
  public boolean writeRequiresChunkForUnchangedEntries() {
    return true;
  }

}
