/*
 * Immutable result of writing one entry: the container id, the entry's start offset and the byte
 * length of its chunk stream. PayloadEntryWriter.writeEndOfPayload builds it, measuring the length
 * from the chunk stream header up to the end of the end chunk.
 */
package com.jalvelio.snapshot;

public class PayloadEntryReference {
    private final short containerId;
    private final long offset;
    private final long chunkStreamLength;

    public PayloadEntryReference(short containerId, long offset, long chunkStreamLength) {
        this.containerId = containerId;
        this.offset = offset;
        this.chunkStreamLength = chunkStreamLength;
    }

    public short getContainerId() {
        return containerId;
    }

    public long getOffset() {
        return offset;
    }

    public long getChunkStreamLength() {
        return chunkStreamLength;
    }
}
