/*
 * Writes one mount point's payload for a snapshot. Entry data goes through per-entry writers that
 * the global container builds from a supplier, reference entries go to the index writer, and the
 * end marker and close go to both payload writers. A primary writer rethrows every write, end or
 * close failure. A non-primary writer records the failure on the shared failure token, and for end
 * and close it also logs it, so the caller keeps going. A base item picks a patch entry writer
 * only when this writer is primary and the base is present and not listed as missing; every other
 * case gets a full entry writer.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.ProgressEntryWriter;
import com.jalvelio.backup.payload.AbstractMountPointPayloadWriter;
import com.jalvelio.backup.payload.FullMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.backup.payload.MountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.PatchMountPointPayloadEntryWriter;
import com.jalvelio.backup.payload.PatchPayloadEntryWriter;
import com.jalvelio.backup.statistics.BackupPerformance;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.snapshot.PayloadEntryReference;
import com.jalvelio.snapshot.PayloadWriter;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SnapshotMountPointPayloadWriter extends AbstractMountPointPayloadWriter {
  private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotMountPointPayloadWriter.class);

  private final PayloadWriter payloadIndexWriter;
  private final PayloadWriter payloadContainerWriter;
  private final MissingEntryTracker missingEntryTracker;
  private final FailureToken failureToken;
  private final UUID payloadId;
  private final GlobalContainer globalContainer;
  private final CancellationToken cancellationToken;
  private final BackupPerformance performanceService;
  private final boolean primary;


  /**
   * Package-private entry point that fills in PatchPayloadEntryWriter's default maximum copy block
   * size.
   */
  SnapshotMountPointPayloadWriter(StringResource strRes, boolean primary, UUID channelId, UUID payloadId, PayloadWriter payloadIndexWriter, PayloadWriter payloadContainerWriter, RangeList.Query missingEntries, MissingEntryTracker missingEntryTracker, FailureToken failureToken, GlobalContainer globalContainer, CancellationToken cancellationToken, BackupPerformance performanceService) {
    this(strRes, primary, channelId, payloadId, payloadIndexWriter, payloadContainerWriter, PatchPayloadEntryWriter.DEFAULT_MAX_COPY_BLOCK_SIZE, missingEntries, missingEntryTracker, failureToken, globalContainer, cancellationToken, performanceService);
  }

  private SnapshotMountPointPayloadWriter(StringResource strRes, boolean primary, UUID channelId, UUID payloadId, PayloadWriter payloadIndexWriter, PayloadWriter payloadContainerWriter, int maximumCopyBlockSize, RangeList.Query missingEntries, MissingEntryTracker missingEntryTracker, FailureToken failureToken, GlobalContainer globalContainer, CancellationToken cancellationToken, BackupPerformance performanceService) {
    super(strRes, primary, channelId);
    this.primary = primary;
    this.payloadId = payloadId;
    this.globalContainer = globalContainer;
    this.payloadIndexWriter = payloadIndexWriter;
    this.payloadContainerWriter = payloadContainerWriter;
    this.maximumCopyBlockSize = maximumCopyBlockSize;
    this.missingEntries = missingEntries;
    this.missingEntryTracker = missingEntryTracker;
    this.failureToken = failureToken;
    this.cancellationToken = cancellationToken;
    this.performanceService = performanceService;
  }

  /**
   * Passed to every PatchPayloadEntryWriter this class starts, for both full and patch entries.
   */
  private final int maximumCopyBlockSize;
  /**
   * Base item ids whose data is absent, so entries based on them must be written in full.
   */
  private final RangeList.Query missingEntries;

  /**
   * Full unless all three hold: primary, a base id is present, and that id is not missing. For
   * example, a primary writer with base 7 gets a patch when 7 is not in missingEntries and a full
   * entry when it is; a non-primary writer always gets a full entry.
   */
  private boolean isFull(OptionalInt baseItemId) {
    return !primary || !baseItemId.isPresent() || missingEntries.contains(baseItemId.getAsInt());
  }

  @Override
  protected MountPointPayloadEntryWriter createNormalEntryWriter(OptionalInt baseItemId) {
    // The container receives a supplier rather than a built writer, so the full-or-patch choice in
    // createNormal runs whenever the container invokes it.
    return globalContainer.createMountPointEntryWriter(missingEntryTracker, failureToken, () -> createNormal(baseItemId));
  }

  private MountPointPayloadEntryWriter createNormal(OptionalInt baseItemId) {
    if (isFull(baseItemId)) {
      // The full writer gets only the full-entry starter; the patch writer gets both starters, so
      // it can still fall back to a full entry.
      return new FullMountPointPayloadEntryWriter(primary, payloadId, this::startFullPayloadEntry, this, missingEntryTracker, failureToken, performanceService);
    } else {
      return new PatchMountPointPayloadEntryWriter(primary, payloadId, this::startFullPayloadEntry, this::startPatchPayloadEntry, this, missingEntryTracker, failureToken, performanceService);
    }
  }


  /**
   * Wraps the container writer's new entry with a dummy capture, a disabled timeout and disabled
   * progress; the patch starter below differs only in passing the base thumbprint.
   */
  private PatchPayloadEntryWriter startFullPayloadEntry(int itemId) {
    return new PatchPayloadEntryWriter(payloadContainerWriter, payloadContainerWriter.startFullPayloadEntry(itemId), DummyCapture.INSTANCE, TimeoutTimer.DISABLED, maximumCopyBlockSize, ProgressEntryWriter.DISABLED);
  }

  private PatchPayloadEntryWriter startPatchPayloadEntry(int itemId, Thumbprint thumbprint) throws IOException {
    return new PatchPayloadEntryWriter(payloadContainerWriter, payloadContainerWriter.startPatchPayloadEntry(itemId, thumbprint), DummyCapture.INSTANCE, TimeoutTimer.DISABLED, maximumCopyBlockSize, ProgressEntryWriter.DISABLED);
  }

  /**
   * Thumbprint entries are not written by this writer.
   */
  @Override
  public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException {

  }

  @Override
  public void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> references) throws IOException {
    // Only the reference under this writer's own payload id is written; references for other
    // payloads are ignored.
    if (references.containsKey(payloadId)) {
      try {
        payloadIndexWriter.writeReferenceEntry(itemId, references.get(payloadId));
      } catch (Exception ex) {
        // Non-primary failures are swallowed after being recorded on the failure token, unlike the
        // end and close paths, even when cancelled.
        if (primary) {
          throw ex;
        }
        failureToken.fail(ex);
      }
    }
  }

  /**
   * No work is needed here.
   */
  @Override
  public void serviceSmokeSignals() throws IOException {

  }

  @Override
  public void entrySkipped(int baseItemId, int currentId) throws IOException {
    missingEntryTracker.entrySkipped(baseItemId, currentId);
  }

  @Override
  public void writeEndOfEntries() throws IOException {
    // Runs container, then index, then tracker; a failure skips the later steps, so the tracker is
    // only finished when both writers succeed.
    try {
      payloadContainerWriter.writeEndOfEntries();
      payloadIndexWriter.writeEndOfEntries();
      missingEntryTracker.finished();
    } catch (IOException | RuntimeException ex) {
      if (primary) {
        throw ex;
      }
      // After cancellation a non-primary failure is only logged, not recorded, so a cancelled run
      // does not also report a failure.
      if (!cancellationToken.isCancelled()) {
        failureToken.fail(ex);
      }
      LOGGER.debug("Could not write end of entries", ex);
    }
  }

  @Override
  public void close() throws IOException {
    LOGGER.debug("Closing mount point payload writer.");
    try {
      // Closes the index writer, the container writer and the global container together as one
      // call.
      Closeables.close(Arrays.asList(new Closeable[]{payloadIndexWriter, payloadContainerWriter, globalContainer}));
    } catch (IOException | RuntimeException ex) {
      if (primary) {
        throw ex;
      }
      if (!cancellationToken.isCancelled()) {
        failureToken.fail(ex);
      }
      LOGGER.debug("Could not close payload writers", ex);
    } finally {
      // Runs even when a primary failure is rethrown, so the performance service is always closed.
      performanceService.close();
    }
  }



}
