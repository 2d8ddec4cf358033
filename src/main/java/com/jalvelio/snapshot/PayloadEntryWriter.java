/*
 * Writes one payload entry: an entry header, then a chunk stream written through
 * DataPackChunkOutput. A state machine requires writePayloadEntryHeader, then
 * writeChunkStreamHeader, then any number of data, heartbeat and progress chunks, then
 * writeEndOfPayload, which returns a PayloadEntryReference. Every chunk is passed the running
 * uncompressed offset, and only writeChunk advances it. revert may be called in any state except
 * DONE and returns the writer to EXPECT_HEADER.
 */
package com.jalvelio.snapshot;

import com.jalvelio.datapack.compression.Chunk;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PayloadEntryWriter {
    private final short containerId;
    private final byte type;
    private final int itemId;
    private final byte[] encrypted;

    private final long position;
    private final SnapshotDataOutput output;
    private enum State {EXPECT_HEADER, EXPECT_CHUNK_STREAM_HEADER, EXPECT_PAYLOAD, DONE}
    private State state = State.EXPECT_HEADER;
    /**
     * Output offset where the chunk stream begins; used to compute the reference length.
     */
    private long chunkStreamOffset;
    private long uncompressedEntryPosition;
    private final DataPackChunkOutput chunkOutput;

    PayloadEntryWriter(short containerId, byte type, int itemId, byte[] encrypted, long position, SnapshotDataOutput output, DataPackChunkOutput chunkOutput) {
        this.containerId = containerId;
        this.type = type;
        this.itemId = itemId;
        this.encrypted = encrypted;
        this.position = position;
        this.output = output;
        this.chunkOutput = chunkOutput;
    }

    /**
     * With truncation the partial entry is cut off at its start. Otherwise an error chunk is
     * appended after it, since the written bytes cannot be removed.
     */
    public void revert() throws IOException {
        Preconditions.checkState(state != State.DONE, "%s not expected", State.DONE, state);
        if (!output.isTruncateSupported()) {
            chunkOutput.writeChunk(uncompressedEntryPosition, Chunk.errorChunk());
        } else {
            output.truncate(position);
        }
        state = State.EXPECT_HEADER;
    }

    /**
     * Layout is a zero byte, the int32 item id, the type byte, then the encrypted bytes as given.
     */
    public void writePayloadEntryHeader() throws IOException {
        Preconditions.checkState(state == State.EXPECT_HEADER, "%s expected, but state was %s", State.EXPECT_HEADER, state);
        output.writeInt8((byte) 0);
        output.writeInt32(itemId);
        output.writeInt8(type);
        output.writeData(encrypted);
        state = State.EXPECT_CHUNK_STREAM_HEADER;
    }

    /**
     * The offset is taken before the stream header is written, so the reference length includes
     * that header.
     */
    public void writeChunkStreamHeader() throws IOException {
        Preconditions.checkState(state == State.EXPECT_CHUNK_STREAM_HEADER, "%s expected, but state was %s", State.EXPECT_CHUNK_STREAM_HEADER, state);
        chunkStreamOffset = output.position();
        uncompressedEntryPosition = 0;
        chunkOutput.writeChunkStreamHeader();
        state = State.EXPECT_PAYLOAD;
    }

    /**
     * The offset advances after the write, so each chunk is written at its own start. Example:
     * chunks of 4096 and 100 bytes go to offsets 0 and 4096, and the next goes to 4196.
     */
    public int writeChunk(Chunk chunk) throws IOException {
        Preconditions.checkState(state == State.EXPECT_PAYLOAD, "%s expected, but state was %s", State.EXPECT_PAYLOAD, state);
        int wrote = chunkOutput.writeChunk(uncompressedEntryPosition, chunk);
        uncompressedEntryPosition += chunk.getDataLength();

        return wrote;
    }

    /**
     * Changes neither the offset nor the state.
     */
    public void writeHeartbeatChunk() throws IOException {
        Preconditions.checkState(state == State.EXPECT_PAYLOAD, "%s expected, but state was %s", State.EXPECT_PAYLOAD, state);
        chunkOutput.writeChunk(uncompressedEntryPosition, Chunk.heartbeatChunk());
    }

    /**
     * Payload is a 24-byte big-endian record: long, int, long, int. It does not advance the
     * offset.
     */
    public void writeProgressChunk(long currentProcessedSize, int currentProcessedCount, long totalProgressSize, int totalProgressCount) throws IOException {
        Preconditions.checkState(state == State.EXPECT_PAYLOAD, "%s expected, but state was %s", State.EXPECT_PAYLOAD, state);
        ByteBuffer byteBuffer = ByteBuffer.allocate(8 + 4 + 8 + 4).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.putLong(currentProcessedSize);
        byteBuffer.putInt(currentProcessedCount);
        byteBuffer.putLong(totalProgressSize);
        byteBuffer.putInt(totalProgressCount);
        chunkOutput.writeChunk(uncompressedEntryPosition, Chunk.progressChunk(byteBuffer.array()));
    }

    /**
     * Example: if the stream header began at output offset 40 and the output is at 5040 after the
     * end chunk, the length is 5000. The reference's offset is the entry start, not
     * chunkStreamOffset.
     */
    public PayloadEntryReference writeEndOfPayload() throws  IOException {
        Preconditions.checkState(state == State.EXPECT_PAYLOAD, "%s expected, but state was %s", State.EXPECT_PAYLOAD, state);
        chunkOutput.writeChunk(uncompressedEntryPosition, Chunk.endChunk());
        state = State.DONE;
        return new PayloadEntryReference(containerId, position, output.position() - chunkStreamOffset);
    }
}
