/*
 * MountPointPayloadWriter that stores nothing. Each createEntryWriter call returns a new primary
 * HashedPayloadEntryWriter that shares this writer's two accumulators, ignoring the base item id
 * and missing entry. All other methods are empty. Progress is pushed by each entry writer rather
 * than by this writer's own serviceSmokeSignals.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.MissingEntry;
import com.jalvelio.backup.SmokeSignalsAccumulator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;

import java.io.IOException;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

public class HashedPayloadWriter implements MountPointPayloadWriter
{

    private final SmokeSignalsAccumulator smokeSignalsAccumulator;
    private final BackupAccumulator accumulator;

    public HashedPayloadWriter(SmokeSignalsAccumulator smokeSignalsAccumulator, BackupAccumulator accumulator)
    {
        this.smokeSignalsAccumulator = smokeSignalsAccumulator;
        this.accumulator = accumulator;
    }

    @Override
    public MountPointPayloadEntryWriter createEntryWriter(OptionalInt baseItemId, MissingEntry missingEntry)
    {
        // A new instance on every call, always with primary set to true; baseItemId and
        // missingEntry are not used.
        return new HashedPayloadEntryWriter(true, smokeSignalsAccumulator, accumulator);
    }

    @Override
    public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException
    {
        // Nothing to do here.
    }

    @Override
    public void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> reference) throws IOException
    {
        // Nothing to do here.
    }

    /**
     * Empty because each entry writer copies the progress counters itself on every entry step.
     */
    @Override
    public void serviceSmokeSignals() throws IOException
    {
        // Nothing to do here.
    }

    @Override
    public void entrySkipped(int baseItemId, int currentId) throws IOException
    {
        // Nothing to do here.
    }

    @Override
    public void writeEndOfEntries() throws IOException
    {
        // Nothing to do here.
    }

    /**
     * Nothing is held open, so close releases nothing and can be called more than once.
     */
    @Override
    public void close() throws IOException
    {
        // Nothing to do here.
    }
}
