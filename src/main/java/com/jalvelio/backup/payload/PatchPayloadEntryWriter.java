/*
 * Writes one payload entry as a stream of literal data chunks and parent chunks. Consecutive
 * parent lengths are merged in copyBlockLen and written as a single parent chunk just before the
 * next data chunk, at end of payload, or once they reach maximumCopyBlockSize (1024*1024*1024 by
 * default). After each step it sends a progress entry and, when heartbeatTimer has expired, a
 * heartbeat. Both go through smokeSignalWriter while the capturer is capturing, and into the entry
 * stream otherwise. Calls run in this order: writeHeader, then data and parent chunks, then
 * writeEndOfPayload or revert.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.Capturer;
import com.jalvelio.backup.ProgressEntryWriter;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.jalvelio.snapshot.PayloadEntryWriter;
import com.jalvelio.snapshot.SmokeSignalWriter;
import com.google.common.base.Preconditions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PatchPayloadEntryWriter {

  private static final Logger LOGGER = LoggerFactory.getLogger(PatchPayloadEntryWriter.class);
  public static final int DEFAULT_MAX_COPY_BLOCK_SIZE=1024*1024*1024;
  private final int maximumCopyBlockSize;

  private final ProgressEntryWriter progressEntryWriter;
  private final SmokeSignalWriter smokeSignalWriter;
  private final PayloadEntryWriter writer;
  private final TimeoutTimer heartbeatTimer;
  private final Capturer capturer;
  /**
   * Parent length recorded but not yet written; it is set back to 0 after each flush.
   */
  private int copyBlockLen;

  public PatchPayloadEntryWriter(SmokeSignalWriter smokeSignalWriter,
      PayloadEntryWriter writer,
      Capturer capturer,
      TimeoutTimer heartbeatTimer,
      ProgressEntryWriter progressEntryWriter) {
    this(smokeSignalWriter, writer, capturer, heartbeatTimer, DEFAULT_MAX_COPY_BLOCK_SIZE, progressEntryWriter);
  }

  public PatchPayloadEntryWriter(SmokeSignalWriter smokeSignalWriter,
      PayloadEntryWriter writer,
      Capturer capturer,
      TimeoutTimer heartbeatTimer,
      int maximumCopyBlockSize,
      ProgressEntryWriter progressEntryWriter) {
    this.smokeSignalWriter = Preconditions.checkNotNull(smokeSignalWriter, "smokeSignalWriter");
    this.writer = Preconditions.checkNotNull(writer, "writer");
    this.capturer = capturer;
    this.heartbeatTimer = heartbeatTimer;
    this.maximumCopyBlockSize = maximumCopyBlockSize;
    this.progressEntryWriter=progressEntryWriter;
  }

  private void serviceSmokeSignals() throws IOException {
    serviceProgress();
    serviceHeartbeat();
  }

  private void serviceHeartbeat() throws IOException{
    if(!heartbeatTimer.expired()){
      return;
    }
    // While capturing, capture is paused just for the heartbeat entry; otherwise a heartbeat chunk
    // is written into the entry itself.
    if (capturer.isCapturing()) {
      capturer.disableCapture();
      LOGGER.debug("Sending payload heartbeat entry.");
      smokeSignalWriter.writeHeartbeatEntry();
      capturer.enableCapture();
    } else {
      LOGGER.debug("Sending parent chunk to reset the heartbeat count.");
      writer.writeHeartbeatChunk();
    }
  }

  private void serviceProgress() throws IOException{
    if (capturer.isCapturing()) {
      capturer.disableCapture();
      LOGGER.trace("Sending payload progress entry.");
      progressEntryWriter.writeEntry(smokeSignalWriter);
      capturer.enableCapture();
    } else {
      LOGGER.trace("Sending progress chunk to reset the heartbeat count.");
      progressEntryWriter.writeEntry(writer);
    }
  }

  void writeHeader() throws IOException {
    capturer.reset(); //recovers from capturer state left dirty by previously stopped entry.
    capturer.enableCapture(); // in the event that capturing was disabled in order to send a
    // progress entry
    writer.writePayloadEntryHeader();
    capturer.mark(); // only interested in capturing heartbeat data, so set this mark right before
    // that data
    writer.writeChunkStreamHeader();
    serviceSmokeSignals();
  }

  int writeDataChunk(Chunk dataChunk) throws IOException {
    // Flushing first puts any pending parent length ahead of this literal chunk; the return value
    // counts only the data chunk.
    flushCopyBlock();
    int written=writer.writeChunk(dataChunk);
    serviceSmokeSignals();
    return written;
  }

  void writeParentChunk(int len) throws IOException {
    // Example with the default limit: two 512 MiB calls reach exactly 1 GiB and flush one parent
    // chunk, while a third 512 MiB call stays pending.
    Preconditions.checkArgument(len > 0, "parent chunk length must be positive");
    copyBlockLen += len;

    if (copyBlockLen >= maximumCopyBlockSize) {
      flushCopyBlock();
    }

    serviceSmokeSignals();
  }

  PayloadEntryReference writeEndOfPayload() throws IOException {
    serviceSmokeSignals();
    // The pending parent length is written before the end marker so it is not lost.
    flushCopyBlock();
    PayloadEntryReference reference = writer.writeEndOfPayload();
    // Only when capturing: the captured data is committed and released, and capture is switched
    // off.
    if (capturer.isCapturing()) {
      capturer.commit();
      capturer.release();
      capturer.disableCapture();
    }
    return reference;
  }

  void revert() throws IOException {
    serviceSmokeSignals();
    // While capturing, reverting resets the capturer; otherwise the underlying entry writer is
    // reverted.
    if (capturer.isCapturing()) {
      capturer.reset();
      capturer.disableCapture();
    } else {
      writer.revert();
    }
  }

  private void flushCopyBlock() throws IOException {
    if (copyBlockLen <= 0) {
      return;
    }

    writer.writeChunk(Chunk.parentChunk(copyBlockLen));
    copyBlockLen = 0;
  }

}
