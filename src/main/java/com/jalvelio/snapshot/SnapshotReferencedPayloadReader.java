/*
 * Resolves a container id and offset to an entry reader through the container opened for that id.
 * The map is kept as given, so containers put into it after construction are visible.
 */
package com.jalvelio.snapshot;

import com.jalvelio.payload.PayloadEntryReader;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public class SnapshotReferencedPayloadReader implements Closeable {
    private final Map<Short, SnapshotReaderContainer> containerIdSnapshotReaderMap;

    SnapshotReferencedPayloadReader(Map<Short, SnapshotReaderContainer> containerIdSnapshotReaderMap) {
        this.containerIdSnapshotReaderMap = containerIdSnapshotReaderMap;
    }

    public PayloadEntryReader readEntry(short containerId, long offset) throws IOException {
        // An unknown container id fails with IllegalArgumentException rather than a null lookup.
        Preconditions.checkArgument(containerIdSnapshotReaderMap.containsKey(containerId), "No payload container found for id %s", containerId);
        return containerIdSnapshotReaderMap.get(containerId).readEntry(offset);
    }

    @Override
    public void close() throws IOException {
        for (SnapshotReaderContainer cont : containerIdSnapshotReaderMap.values())
            cont.close();
        // Cleared after closing, so later readEntry calls fail the id check.
        containerIdSnapshotReaderMap.clear();
    }
}
