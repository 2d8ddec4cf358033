package com.jalvelio.datapack.channel;

import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to track the offset of the start of every chunk in a data stream. This allows for
 * efficient O(1) parallel random access to data.
 */
public class ChunkIndex implements Closeable {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkIndex.class);

    /** Magic number at the start of the index header. */
    public static final long MAGIC = 0x413549430D0A1A0AL;
    static final int VERSION = 8;
    static final int HEADER_LENGTH = 12;

    private final SeekableByteChannel channel;
    private final ByteBuffer buffer;
    private boolean headerVerified;
    private int bufferIndex;
    private boolean modified;
    private int size;
    private boolean isClosed;

    /**
     * Creates an instance of the index with the default block size of 64K.
     * @param channel The channel to store the index.
     * @throws IOException If thrown from the channel.
     */
    public ChunkIndex(SeekableByteChannel channel) throws IOException {
        this(channel, 64 * 1024);
    }

    /**
     * Creates an instance of the index with the specified block size.
     * @param channel The channel to store the index.
     * @param bufferSize The block size to use.
     * @throws IOException If thrown from the channel.
     */
    public ChunkIndex(SeekableByteChannel channel, int bufferSize) throws IOException {
        this(channel, (int) (Math.max(0, channel.size() - HEADER_LENGTH) / Long.BYTES), bufferSize);
    }

    /**
     * Creates an instance of the index with the specified block size and initial size.
     * @param channel The channel to store the index.
     * @param size The initial size.
     * @param bufferSize The block size to use.
     */
    public ChunkIndex(SeekableByteChannel channel, int size, int bufferSize) {
        Preconditions.checkNotNull(channel, "channel");
        Preconditions.checkArgument(size >= 0, "size %s must be non-negative", size);
        Preconditions.checkArgument(bufferSize >= Long.BYTES, "buffer size %s must be at least 8 bytes", bufferSize);
        Preconditions.checkArgument(bufferSize % Long.BYTES == 0, "buffer size %s must be a multiple of 8 bytes",
                bufferSize);

        this.channel = channel;
        this.size = size;
        this.buffer = ByteBuffer.allocate(bufferSize);
        this.buffer.flip(); // Ready to be read/populated
        this.modified = false;
        this.bufferIndex = -1;
    }

    private void verifyHeader() throws IOException {
        if (headerVerified) {
            return;
        }

        if (channel.size() > 0) {
            readHeader();
        } else {
            writeHeader();
        }

        headerVerified = true;
    }

    private void readHeader() throws IOException {
        // Read and verify the magic and version.
        this.channel.position(0);
        ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
        this.channel.read(header);
        header.flip();
        long magic = header.getLong();
        if (magic != MAGIC) {
            throw new InvalidChunkIndexMagicException(magic);
        }

        int version = header.getInt();
        if (version != VERSION) {
            throw new InvalidChunkIndexVersionException(version);
        }
    }

    private long convertIndexToChannelPosition(int index) {
        return HEADER_LENGTH + ((long) index) * Long.BYTES;
    }

    private int convertIndexToBufferPosition(int index) {
        return (index - bufferIndex) * Long.BYTES;
    }

    private boolean isIndexBuffered(int index) {
        return index >= bufferIndex && index < bufferIndex + buffer.limit() / Long.BYTES;
    }

    private boolean isIndexCoveredByBuffer(int index) {
        return index >= bufferIndex && index < bufferIndex + buffer.capacity() / Long.BYTES;
    }

    private void writeHeader() throws IOException {
        ByteBuffer header = ByteBuffer.allocate(HEADER_LENGTH);
        header.putLong(MAGIC);
        header.putInt(VERSION);

        header.flip();
        this.channel.position(0);
        this.channel.write(header);
    }

    private void writeBuffer() throws IOException {
        if (!this.modified) {
            return;
        }

        this.buffer.rewind();
        this.channel.position(convertIndexToChannelPosition(bufferIndex));
        this.channel.write(this.buffer);
        this.buffer.clear();
        this.buffer.limit(0); // Empty buffer
        this.modified = false;
    }

    private void readBuffer(int index) throws IOException {
        this.bufferIndex = index;
        this.buffer.clear();
        this.channel.position(convertIndexToChannelPosition(bufferIndex));
        // This reads as best as it can - it's possible nothing gets read.
        if (this.channel.position() != this.channel.size()) {
            this.channel.read(this.buffer);
        }
        this.buffer.flip();
        this.modified = false;
    }

    private void moveBuffer(int index) throws IOException {
        if (isIndexBuffered(index)) {
            return;
        }
        writeBuffer();
        readBuffer(index);
    }

    /**
     * Gets the size of this index
     * @return The size.
     */
    public int size() {
        return this.size;
    }

    /**
     * Gets the value of the index at a specified position.
     * @param index The position.
     * @return The value of the index.
     * @throws IOException If bubbled from channel
     */
    public long get(int index) throws IOException {
        Preconditions.checkArgument(index >= 0 && index < this.size, "index %s out of bounds", index);

        verifyHeader();
        moveBuffer(index);
        return this.buffer.getLong(convertIndexToBufferPosition(index));
    }

    /**
     * Adds an entry to the end of the index.
     * @param value The value to add.
     * @throws IOException If bubbled from channel
     */
    public void add(long value) throws IOException {
        set(this.size, value);
    }

    /**
     * Sets the value in the index.
     * @param index The index to set at.
     * @param value The value to set.
     * @throws IOException If bubbled from channel
     */
    public void set(int index, long value) throws IOException {
        Preconditions.checkArgument(index <= this.size, "index %s must be less or equal to size %s", index, this.size);

        verifyHeader();

        if (bufferIndex == -1) {
            if (index < this.size) {
                readBuffer(index);
            } else {
                this.bufferIndex = index;
            }
        }

        if (!isIndexCoveredByBuffer(index)) {
            moveBuffer(index);
        }

        if (index < this.size) {
            this.buffer.position(convertIndexToBufferPosition(index));
            if (this.buffer.getLong() != value) {
                this.buffer.position(this.buffer.position() - Long.BYTES);
                this.buffer.putLong(value);
                this.modified = true;
            }
        } else {
            this.buffer.limit(convertIndexToBufferPosition(index) + Long.BYTES);
            this.buffer.position(convertIndexToBufferPosition(index));
            this.buffer.putLong(value);
            this.modified = true;
            this.size++;
        }
    }

    /**
     * Truncates the index at the specified size
     * @param newSize The new size.
     */
    public void truncate(int newSize) {
        Preconditions.checkArgument(newSize <= this.size, "new size %s must be less or equal to current size %s",
                newSize, this.size);

        if (this.size == newSize) {
            return;
        }

        this.size = newSize;
        if (isIndexBuffered(this.size)) {
            this.buffer.limit(convertIndexToBufferPosition(this.size));
            this.modified = true;
        }
    }

    @Override
    public void close() throws IOException {
        if (!isClosed) {
            LOGGER.debug("Closing chunk index");
            try {
                verifyHeader();
                writeBuffer();
                long length = convertIndexToChannelPosition(this.size);
                if (this.channel.size() != length) {
                    this.channel.truncate(length);
                }

                this.isClosed = true;
            } finally {
                this.channel.close();
            }
        }
    }
}
