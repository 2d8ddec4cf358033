/*
 * A read-only seekable channel over a data pack. The first read, seek or size call checks an
 * 8-byte magic number and the chunk stream header, and bytes are then served from one decoded
 * chunk held in a buffer. Logical position p belongs to chunk p / chunkSize, on the basis that
 * every chunk but the last decodes to a full chunkSize. Non-sequential access walks the stream by
 * skipping chunks and can record chunk offsets in a ChunkIndex to shorten later seeks. The state
 * moves from EXPECT_HEADER to EXPECT_CHUNKS, then to EXPECT_CLOSE at an end or error chunk, and to
 * END on close.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataInput;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.lz4.Lz4Compression;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.SeekableByteChannel;

public class DataPackInputChannel implements SeekableByteChannel {

    private final long dataMagic;
    private final BufferedSeekableByteChannelDataInput channel;
    private final int chunkSize;
    private final ChunkIndex chunkIndex;
    private final SecureKey userKey;

    /**
     * The logical byte position in the decoded content.
     */
    private long position = 0;
    /**
     * Cached result of size(); -1 means it has not been computed.
     */
    private long size = -1;

    /**
     * Offset in the underlying channel just past the header; offsets in the chunk index are
     * relative to it.
     */
    private long contentOffset;

    /**
     * Describes the buffered chunk: its index (-1 when none is loaded), its logical start
     * position, and how many of its bytes are valid.
     */
    private long bufferIndex = -1;
    private long bufferPosition = 0;
    private int bufferLength = 0;
    private final ByteBuffer buffer;

    private final DataPackChunkInput chunkInput;
    private ChunkStreamHeader chunkStreamHeader;

    // channel always initialized to EXPECT_HEADER state
    private State state = State.EXPECT_HEADER;

    private enum State {
        EXPECT_HEADER,
        EXPECT_CHUNKS,
        EXPECT_CLOSE,
        END
    }

    public DataPackInputChannel(long dataMagic, SeekableByteChannel channel, SecureKey userKey,
                                DecryptionService decryption) {
        // Uses a 65536-byte chunk size and no chunk index.
        this(dataMagic, channel, 65536, userKey, decryption, null);
    }

    public DataPackInputChannel(long dataMagic, SeekableByteChannel channel, SecureKey userKey,
                                DecryptionService decryption, ChunkIndex chunkIndex) {
        this(dataMagic, channel, 65536, userKey, decryption, chunkIndex);
    }

    DataPackInputChannel(long dataMagic, SeekableByteChannel channel, int chunkSize,
                         SecureKey userKey, DecryptionService decryption, ChunkIndex chunkIndex) {

        this.dataMagic = dataMagic;
        this.channel = new BufferedSeekableByteChannelDataInput(
                Preconditions.checkNotNull(channel, "channel"));

        this.chunkSize = chunkSize;
        this.chunkIndex = chunkIndex;
        this.userKey = Preconditions.checkNotNull(userKey, "userKey");
        // DataPackChunkInput.readChunk rejects a buffer whose capacity differs from
        // Chunk.BUFFER_SIZE, so chunkSize has to equal it.
        this.buffer = ByteBuffer.allocate(chunkSize);
        this.chunkInput = new DataPackChunkInput(new Lz4Compression(), new DataIntegrityService(),
                Preconditions.checkNotNull(decryption, "decryption"), chunkSize);
    }

    /**
     * Runs only once; later calls return at once because the state has moved on.
     */
    private void readHeader() throws IOException {
        if (state != State.EXPECT_HEADER) {
            return;
        }

        long magic = channel.readInt64();
        Preconditions.checkState(magic == dataMagic, "unsupported data format: %s", magic);

        chunkStreamHeader = chunkInput.readStreamHeader(channel, userKey);

        // set content offset
        contentOffset = channel.position();
        state = State.EXPECT_CHUNKS;
    }

    /**
     * Loads the chunk that holds the given logical position unless the buffer already covers it,
     * and moves to EXPECT_CLOSE when the stream has no data there.
     */
    private void readChunk(long position) throws IOException {

        if (bufferPosition <= position && position < bufferPosition+bufferLength) {
            // this position is in range of the current buffer; there is nothing to do
            return;
        }

        long index = position / chunkSize;
        // The position is in the buffered chunk's range but past its valid bytes, which happens
        // only with a short last chunk, so the content has ended. With a chunkSize of 65536 and a
        // 100-byte chunk 2, position 131172 gives index 2 and is reported as the end.
        if (bufferIndex == index) {
            state = State.EXPECT_CLOSE;
            return;
        }

        // Chunk 0 always starts at the content offset, so no walk is needed.
        if (index == 0){
            channel.position(contentOffset);
            bufferPosition = 0;
            bufferLength = 0;
            bufferIndex = 0;
        } else if ((index - 1) == bufferIndex) { // this means read the next index
            bufferPosition = index * chunkSize;
            bufferLength = 0;
            bufferIndex = index;
        } else {
            seekToChunk((int) index);
            bufferPosition = index * chunkSize;
            bufferLength = 0;
            bufferIndex = index;
        }

        // The chunk's logical start is passed as the entry position that goes into the IV.
        Chunk chunk = chunkInput.readChunk(channel, chunkStreamHeader, bufferPosition, buffer);

        switch (chunk.getType()) {
            case DATA:
                bufferLength = chunk.getDataLength();
                break;
            case HEARTBEAT:
                break;
            case ERROR:
            case END:
                state = State.EXPECT_CLOSE;
                break;
            // Parent chunks and any other types are not accepted as content here.
            default:
                throw new IllegalStateException("unsupported chunk format: " + chunk.getType());
        }
    }

    /**
     * Positions the channel at the start of the chunk with the given index (-1 seeks past
     * the last chunk), starting from the chunk index or the current buffer where possible.
     */
    private void seekToChunk(int index) throws IOException {
        int startIndex;

        // With recorded offsets, the walk can start directly at a known chunk.
        if (chunkIndex != null) {
            if (chunkIndex.size() == 0) {
                channel.position(contentOffset);
                startIndex = 0;
            } else {
                // if user wants the last chunk or an index beyond the known ones, start at the
                // last known index, else at the requested one
                startIndex = (index == -1 || index >= chunkIndex.size()) ? chunkIndex.size()-1 : index;
                channel.position(chunkIndex.get(startIndex) + contentOffset);
            }
        } else {
            if (bufferIndex == -1) { // no read yet, so go to beginning of content
                channel.position(contentOffset);
                startIndex = 0;
            }
            else if  (index != -1 && index < (int) bufferIndex) {
                // index to position at is lower than current, we need to search
                // from beginning. so set to beginning of chunks
                startIndex = 0;
                channel.position(contentOffset);
            } else {
                // Continues with the chunk after the buffered one, where the underlying channel
                // already is.
                startIndex = (int) this.bufferIndex + 1;
            }

        }

        seekToChunk(startIndex, index);
    }

    /**
     * Skips chunks from startIndex up to targetIndex, leaving the channel at the target's start.
     * With -1 it stops at the first error or end chunk. With a real target, reaching such a chunk
     * first raises EOFException.
     */
    private void seekToChunk(int startIndex, int targetIndex) throws IOException {
        // if target index == -1 then seek to last, by seeking to max int
        int endIndex = (targetIndex == -1) ? Integer.MAX_VALUE : targetIndex;

        for (int i=startIndex; i<endIndex; i++) {

            // before reading the chunk, store the current offset
            long chunkOffset = channel.position() - contentOffset;

            boolean hasData = chunkInput.skipChunk(channel, chunkStreamHeader);

            if (!hasData) {
                if (targetIndex == -1) {
                    return;
                }
                throw new EOFException();
            }

            if (chunkIndex != null) {
                // Each offset is recorded before the chunk is skipped, so later seeks can go
                // straight to it.
                chunkIndex.set(i, chunkOffset);
            }
        }
    }

    /**
     * Copies from consecutive chunks until dst is full or the content ends. It returns -1 only
     * when the end comes before any byte was copied.
     */
    @Override
    public int read(ByteBuffer dst) throws IOException {
        readHeader();
        if (state == State.EXPECT_CLOSE) {
            return -1;
        }
        Preconditions.checkState(state == State.EXPECT_CHUNKS,
                                "%s state expected, but was %s", State.EXPECT_CHUNKS, state);

        int dstPosition = dst.position();
        int copied = 0;
        long pos = position;

        try {
            while (dst.hasRemaining()) {
                readChunk(pos);

                if (state == State.EXPECT_CLOSE) {
                    position += copied;
                    return copied == 0 ? -1 : copied;
                }

                // The position inside the buffered chunk: with a chunkSize of 65536, pos 70000
                // lies in the chunk starting at 65536, at offset 4464.
                int bufferOffset = (int) (pos - bufferPosition);
                int copy = Math.min(dst.remaining(), bufferLength - bufferOffset);

                dst.put(buffer.array(), bufferOffset, copy);

                copied += copy;
                pos += copy;
            }
        } finally {
            // dst's limit is set to the end of the copied bytes, on success and on failure.
            dst.limit(dstPosition + copied);
        }

        position += copied;
        return copied;
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        throw new NonWritableChannelException();
    }

    @Override
    public long position() throws IOException {
        return position;
    }

    /**
     * Only records the new position; the matching chunk is loaded by the next read. Setting
     * EXPECT_CHUNKS lets reads continue after an earlier end.
     */
    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        readHeader();

        if (state == State.END) {
            throw new ClosedChannelException();
        }

        position = newPosition;

        state = State.EXPECT_CHUNKS;

        return this;
    }

    /**
     * Decodes every chunk from the start of the content, passing the running total as each chunk's
     * position, and puts the underlying channel back where it was.
     */
    private long sumUncompressedChunkSizes() throws IOException {
        long sum = 0;
        long originalPosition = channel.position();
        channel.position(contentOffset);
        ByteBuffer scratch = ByteBuffer.allocate(chunkSize);

        while (true) {
            scratch.clear();
            Chunk chunk = chunkInput.readChunk(channel, chunkStreamHeader, sum, scratch);
            if (chunk.getType() == Chunk.Type.END || chunk.getType() == Chunk.Type.ERROR) {
                break; // stop processing
            }

            sum += chunk.getDataLength();
        }

        channel.position(originalPosition);
        return sum;
    }

    @Override
    public long size() throws IOException {
        if (size != -1) {
            return size;
        }

        readHeader();

        // Without an index, the only way to learn the size is to decode every chunk.
        if (chunkIndex == null) {
            size = sumUncompressedChunkSizes();
            return size;
        }
        long saved = channel.position();
        try {
            // seek past the last chunk to fill the chunk index
            seekToChunk(-1);

            if (chunkIndex.size() == 0) {
                size = 0;
                return size;
            }

            channel.position(chunkIndex.get(chunkIndex.size() - 1) + contentOffset);

            // Every chunk but the last is taken to hold a full chunkSize: with 3 indexed chunks of
            // 65536 bytes, the last one starts at 131072, and the size is that plus its decoded
            // length.
            long lastChunkPosition = (chunkIndex.size() - 1) * (long) chunkSize;

            ByteBuffer scratch = ByteBuffer.allocate(chunkSize);
            Chunk lastChunk = chunkInput.readChunk(channel, chunkStreamHeader, lastChunkPosition, scratch);
            size = lastChunkPosition + lastChunk.getDataLength();
            return size;
        } finally {
            // The underlying channel is put back so the buffered chunk and the sequential reads
            // still line up.
            channel.position(saved);
        }
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException {
        throw new NonWritableChannelException();
    }

    @Override
    public boolean isOpen() {
        return state != State.END;
    }

    /**
     * Calling close a second time does nothing. The chunk index is closed even if closing the
     * channel fails, and the state becomes END either way.
     */
    @Override
    public void close() throws IOException {
        if (state == State.END) {
            return;
        }

        try {
            channel.close();
        } finally {
            try {
                if (chunkIndex != null) {
                    chunkIndex.close();
                }
            } finally {
                state = State.END;
            }
        }
    }
}
