/*
 * Per-payload writer contract: it creates an entry writer per item, optionally tied to a base item
 * id and a MissingEntry, and writes thumbprint, reference, skipped and end-of-entries records. It
 * is Closeable.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.MissingEntry;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * Interface responsible for writing backup payload files.
 *
 */
public interface MountPointPayloadWriter extends Closeable {
    MountPointPayloadEntryWriter createEntryWriter(OptionalInt baseItemId, MissingEntry missingEntry);
    void writeThumbprintEntry(Thumbprint thumbprint) throws IOException;
    void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> payloadReferences) throws IOException;
    void serviceSmokeSignals() throws IOException;
    void entrySkipped(int baseItemId, int itemId) throws IOException;
    void writeEndOfEntries() throws IOException;
}
