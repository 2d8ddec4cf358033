/*
 * Writes a mount point's payload entries in patch form. createPayloadEntryWriter chooses a full
 * entry when there is no usable basis thumbprint, and a patch entry otherwise. writeEntryData
 * compares one or two blocks against the previous footprints and turns the result into literal
 * data chunks and parent chunks on the inherited payloadEntryWriter. Corrupt, stopped and
 * unchanged entries are reverted, and the first two are also reported to the MissingEntryTracker.
 * I/O failures mark the shared failureToken before being rethrown as unchecked exceptions.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.PayloadInterruptedException;
import com.jalvelio.backup.PayloadProduceException;
import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.backup.patching.Patch;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.backup.statistics.Tracker;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.datapack.compression.Chunk;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class PatchMountPointPayloadEntryWriter extends AbstractMountPointPayloadEntryWriter{

  private final FullPayloadEntryFactory fullPayloadEntryFactory;
  private final PatchPayloadEntryFactory patchPayloadEntryFactory;
  private final MissingEntryTracker missingEntryTracker;
  private final BackupPerformance backupPerformance;


  public PatchMountPointPayloadEntryWriter(boolean primary,
      UUID payloadId,
      FullPayloadEntryFactory fullPayloadEntryFactory,
      PatchPayloadEntryFactory patchPayloadEntryFactory,
      MountPointPayloadWriter payloadWriter,
      MissingEntryTracker missingEntryTracker, FailureToken failureToken,
      BackupPerformance backupPerformance) {
    super(primary, payloadId, payloadWriter, failureToken);
    this.fullPayloadEntryFactory = fullPayloadEntryFactory;
    this.patchPayloadEntryFactory = patchPayloadEntryFactory;
    this.missingEntryTracker = missingEntryTracker;
    this.backupPerformance = backupPerformance;
  }

  @Override
  protected PatchPayloadEntryWriter createPayloadEntryWriter(
      int currentItemId, Thumbprint patchThumbprint) throws IOException {
    if (patchThumbprint == null || patchThumbprint.isNoneOrEmbedded()) {
      return fullPayloadEntryFactory.startFullPayloadEntry(currentItemId);
    }

    HashType hashType = patchThumbprint.getHash().getType();
    // Only these three hash types go to the patch factory; any other type fails with
    // IllegalStateException.
    Preconditions.checkState(
        hashType == HashType.MD5 || hashType == HashType.SHA256 || hashType == HashType.COMPOUND,
        "unsupported hash type: %s", hashType);
    return patchPayloadEntryFactory.startPatchPayloadEntry(currentItemId, patchThumbprint);
  }

  /**
   * A null previous footprint counts as a mismatch, so that block is sent as literal data.
   */
  private boolean fpEq(Hash fp, byte[] oldFp) {
    return oldFp != null && Arrays.equals(fp.getData(), oldFp);
  }

  @Override
  public int writeEntryData(int dataOffset, int dataLength, byte[] data) {
    throw new UnsupportedOperationException("not supported for patch");
  }

  /*
 the output can contain 0-2 of these:
 - long parent chunk to indicate part of the destination file that's unchanged
 - literal data
  */
  @Override
  public int writeEntryData(int read, ByteBuffer chunk, int block1Len, Hash footprint1,
      int block2Len, Hash footprint2, byte[] prevFootprint1, byte[] prevFootprint2) {
    // The Tracker is closed by try-with-resources even when an exception escapes. The method
    // returns the literal chunk's written count, or 0 when only parent lengths were recorded. The
    // chunk buffer must be array-backed because its bytes are read through chunk.array().
    try (Tracker ignored = backupPerformance.track("writing output")) {
      if(block2Len==0 ) {//read has performed a single large match (if length != 0)
        // Single block: if it changed, block1Len bytes from offset 0 are sent as literal data; if
        // it matched, block1Len is added to the parent run.
        if(!fpEq(footprint1, prevFootprint1)){
          return payloadEntryWriter.writeDataChunk(Chunk.dataChunk(0, block1Len, chunk.array()));
        }
        payloadEntryWriter.writeParentChunk(block1Len);
      }else{
        if(!fpEq(footprint1, prevFootprint1)){
          // Literal block1 is written before block2's parent run so the stream keeps block order.
          if(fpEq(footprint2, prevFootprint2)){
            int writtenData=payloadEntryWriter.writeDataChunk(Chunk.dataChunk(0,block1Len, chunk.array()));
            payloadEntryWriter.writeParentChunk(block2Len);
            return writtenData;
          }else {
            // Both blocks changed: all read bytes go out as one literal chunk from offset 0.
            return payloadEntryWriter.writeDataChunk((Chunk.dataChunk(0, read, chunk.array())));
          }
        }else{
          if(!fpEq(footprint2, prevFootprint2)){
            // Block2's literal bytes start at offset Patch._32KB of the backing array, not at
            // block1Len.
            payloadEntryWriter.writeParentChunk(block1Len);
            return payloadEntryWriter.writeDataChunk(Chunk.dataChunk(Patch._32KB, block2Len, chunk.array()));
          }else{
            // Both blocks matched: one parent run covers the whole read. For example, read 65536
            // records a parent length of 65536 and returns 0.
            payloadEntryWriter.writeParentChunk(read);
          }
        }
      }
      return 0;
    }catch (InterruptedIOException ex){
      failureToken.fail(ex);
      throw new PayloadInterruptedException(ex);
    }catch (IOException ex){
      failureToken.fail(ex);
      throw new PayloadProduceException(ex);
    }
  }


  @Override
  public boolean writeRequiresChunkForUnchangedEntries() {
    return false;
  }

  @Override
  public int entryCorrupt(int currentItemId){
    // Records the item as corrupt, then discards the partly written entry.
    missingEntryTracker.entryCorrupt(currentItemId);
    revertEntry();
    return 0;
  }

  @Override
  public int entryStopped(int currentItemId){
    missingEntryTracker.entryStopped(currentItemId);
    revertEntry();
    return 0;
  }

  @Override
  public int entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker) {
    revertEntry();
    return 0;
  }
}
