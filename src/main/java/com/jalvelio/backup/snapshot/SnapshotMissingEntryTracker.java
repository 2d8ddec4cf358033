/*
 * Collects ids of items that could not be written intact into a new backup and, when the payload
 * is finished, writes them as a range list through a stream opened on demand. An item counts as
 * missing if it was corrupt, stopped, or skipped while its base item was itself missing.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.backup.payload.MissingEntryTracker;
import com.jalvelio.common.FailureToken;
import com.jalvelio.common.RangeList;

import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SnapshotMissingEntryTracker implements MissingEntryTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger(SnapshotMissingEntryTracker.class);
    private final RangeList rangeList = new RangeList();
    private final boolean primary;
    private final SnapshotMissingOutputStreamFactory channelFactory;
    /**
     * Base-backup missing entries, consulted in entrySkipped.
     */
    private final RangeList.Query missingEntries;
    private final FailureToken failureToken;

    SnapshotMissingEntryTracker(boolean primary,
                                SnapshotMissingOutputStreamFactory channelFactory,
                                RangeList.Query missingEntries,
                                FailureToken failureToken) {
        this.primary = primary;
        this.channelFactory = channelFactory;
        this.missingEntries = missingEntries;
        this.failureToken = failureToken;
    }

    @Override
    public void entrySkipped(int baseItemId, int itemId) {
        if (missingEntries.contains(baseItemId)) {
            rangeList.add(itemId);
        }
    }

    @Override
    public void entryCorrupt(int itemId) {
        rangeList.add(itemId);
    }

    @Override
    public void entryStopped(int itemId) {
        rangeList.add(itemId);
    }

    /**
     * Nothing is written, and no stream opened, when no id was collected. A write failure is
     * rethrown for the primary output; otherwise it is logged and recorded in the failure token so
     * the backup goes on.
     */
    @Override
    public void finished() throws IOException {
        if (rangeList.isEmpty()) {
            return;
        }
        try (OutputStream outputStream = channelFactory.createOutputStream()) {
            rangeList.write(outputStream, 0);
        } catch (IOException | RuntimeException ex) {
            if (primary) {
                throw ex;
            }
            LOGGER.debug("Could not write missing entries", ex);
            failureToken.fail(ex);
        }
    }
}
