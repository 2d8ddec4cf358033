/*
 * Forwards each payload writer call to all writers in list order, and builds per-item writers by
 * wrapping one entry writer per payload writer in ListMountPointPayloadEntryWriter. There is no
 * failure isolation here: an IOException from any writer stops the loop, and later writers are not
 * called. The list is kept as given, without copying.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.MissingEntry;
import com.jalvelio.common.Closeables;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * MountPointPayloadWriter implementation, which multiplexes calls to multiple other MountPointPayloadWriters.
 */
public class ListMountPointPayloadWriter implements MountPointPayloadWriter {
    private final List<MountPointPayloadWriter> writers;

    public ListMountPointPayloadWriter(List<MountPointPayloadWriter> writers) {
        this.writers = writers;
    }

    @Override
    public MountPointPayloadEntryWriter createEntryWriter(OptionalInt baseItemId, MissingEntry missingEntry) {
        // One entry writer per payload writer, in the same order; each writer's own
        // createEntryWriter decides whether its entry writer is primary.
        List<MountPointPayloadEntryWriter> entryWriters = writers.stream()
                .map(writer -> writer.createEntryWriter(baseItemId, missingEntry))
                .collect(Collectors.toList());

        return new ListMountPointPayloadEntryWriter(entryWriters);
    }

    @Override
    public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException {
        // Runs sequentially, so a failure leaves earlier writers with the record and later writers
        // without it.
        for (MountPointPayloadWriter writer : writers) {
            writer.writeThumbprintEntry(thumbprint);
        }
    }

    @Override
    public void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> payloadReferences) throws IOException {
        for (MountPointPayloadWriter writer : writers) {
            writer.writeReferenceEntry(itemId, payloadReferences);
        }
    }

    @Override
    public void serviceSmokeSignals() throws IOException {
        for (MountPointPayloadWriter writer : writers) {
            writer.serviceSmokeSignals();
        }
    }

    @Override
    public void writeEndOfEntries() throws IOException {
        for (MountPointPayloadWriter writer : writers) {
            writer.writeEndOfEntries();
        }
    }

    @Override
    public void entrySkipped(int baseItemId, int itemId) throws IOException {
        for (MountPointPayloadWriter writer : writers) {
            writer.entrySkipped(baseItemId, itemId);
        }
    }

    @Override
    public void close() throws IOException {
        Closeables.close(writers);
    }
}
