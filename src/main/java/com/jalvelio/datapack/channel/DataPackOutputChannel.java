/*
 * Write-only SeekableByteChannel that builds a chunked data pack on top of another channel. The
 * first call to write, position, size, truncate or close emits a header: an optional 8-byte data
 * magic, the CHUNKED format magic bytes, a single byte 8, and a key list holding a fresh random
 * chunk key encrypted under the output key. It then wraps the channel in a ChunkOutputChannel,
 * given the compression, encryption service, chunk key, chunk size and chunk index, behind a
 * one-chunk buffered DataOutput that receives every later write. State moves from EXPECT_HEADER to
 * EXPECT_CHUNKS to END, and close also closes the underlying channel even when flushing fails.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.common.channel.BufferedSeekableByteChannelDataOutput;
import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.datapack.ChunkFormatType;
import com.jalvelio.datapack.DataPackFormatType;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.security.EncryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.SeekableByteChannel;

public class DataPackOutputChannel implements SeekableByteChannel {

    /**
     * Optional leading value of the header; when null the header starts directly with the format
     * magic bytes.
     */
    private final Long dataMagic;

    private final SeekableByteChannel channel;
    private final int chunkSize;
    private final ChunkIndex chunkIndex;

    private final SecureKey outputKey;

    /**
     * Logical count of bytes accepted by write, not the underlying channel position, which also
     * includes the header.
     */
    private long position = 0;
    /**
     * Highest logical position reached; truncate can lower it below the current position.
     */
    private long size = 0;
    private State state = State.EXPECT_HEADER;

    private enum State {

        EXPECT_HEADER,

        EXPECT_CHUNKS,

        END,

        ;

    }

    private final ChunkCompression compression;
    private final EncryptionService encryption;
    /**
     * Stays null until writeHeader runs, so a non-null value is the marker that the header has
     * been written.
     */
    private DataOutput chunkOutput;
    /**
     * Underlying channel position and byte count of the latest write. lastChunkSize starts at
     * chunkSize so the very first write may be short.
     */
    private long lastChunkPosition;
    private int lastChunkSize;

    public DataPackOutputChannel(
            final Long dataMagic, @Nonnull final SeekableByteChannel channel, final ChunkCompression compression,
            @Nonnull final SecureKey outputKey, @Nonnull final EncryptionService encryption,
            final ChunkIndex chunkIndex
    ) {
        // Uses a chunk size of 65536, the same value as Chunk.BUFFER_SIZE.
        this(
                dataMagic,
                channel,
                compression,
                outputKey,
                encryption,
                65536,
                chunkIndex
        );
    }

    DataPackOutputChannel(
            final Long dataMagic, @Nonnull final SeekableByteChannel channel, final ChunkCompression compression,
            @Nonnull final SecureKey outputKey, @Nonnull final EncryptionService encryption,
            final int chunkSize, final ChunkIndex chunkIndex
    ) {
        Preconditions.checkNotNull(channel, "channel");
        Preconditions.checkNotNull(outputKey, "outputKey");
        Preconditions.checkNotNull(compression, "compression");
        Preconditions.checkNotNull(encryption, "encryption");
        // Any compression whose format is not LZ4, such as DeflateChunkCompression with ZFILE, is
        // rejected at construction.
        Preconditions.checkArgument(
                compression.getDataFormat() == ChunkFormatType.LZ4, "only lz4 compression supported"
        );

        this.dataMagic = dataMagic;
        this.channel = channel;
        this.compression = compression;
        this.outputKey = outputKey;
        this.encryption = encryption;
        this.chunkSize = chunkSize;
        this.lastChunkPosition = 0;
        this.lastChunkSize = chunkSize;
        this.chunkIndex = chunkIndex;

        this.chunkOutput = null;
    }

    private void writeHeader() throws IOException {
        // Makes the method idempotent, so every public entry point can call it and the header is
        // emitted only once.
        if (chunkOutput != null) {
            return;
        }

        final byte[] magic = DataPackFormatType.CHUNKED.getMagicBytes();

        // A new random key is made for each pack and only its encrypted form, under outputKey,
        // goes into the header.
        final SecureKey chunkKey = encryption.createRandomKey();
        final byte[] keyList = encryption.encryptKeyList(
                outputKey, ImmutableList.of(chunkKey)
        );

        // Capacity is the exact header length: with a data magic, M magic bytes and a K-byte key
        // list it is 8 + M + 1 + K.
        final ByteBuffer header = ByteBuffer.allocate(
                (this.dataMagic == null ? 0 : Long.BYTES)
                + magic.length + Byte.BYTES + keyList.length
        );
        if (this.dataMagic != null) {
            header.putLong(this.dataMagic);
        }
        header.put(magic);
        header.put((byte) 8);
        header.put(keyList);
        // Flip sets the limit to the bytes put so far and rewinds to zero, so the whole header is
        // sent.
        header.flip();

        channel.write(header);

        // The buffer holds one chunk, so data reaches ChunkOutputChannel in chunk-sized amounts
        // rather than per caller write.
        chunkOutput = new BufferedSeekableByteChannelDataOutput(
                new ChunkOutputChannel(
                        channel, compression, encryption, chunkKey, chunkSize, chunkIndex
                ),
                chunkSize // one-chunk buffered output
        );

        state = State.EXPECT_CHUNKS;
    }

    @Override
    public int read(final ByteBuffer dst) throws IOException {
        throw new NonReadableChannelException();
    }

    @Override
    public int write(final ByteBuffer src) throws IOException {
        // Calling writeHeader first guarantees the header precedes any chunk data on the channel.
        writeHeader();
        Preconditions.checkState(state == State.EXPECT_CHUNKS);

        final int length = src.remaining();
        // A write shorter than chunkSize is only accepted when the previous write was full-size.
        // With chunkSize 65536, writes of 65536 then 100 pass, but a further 100-byte write fails
        // because lastChunkSize is now 100; longer writes are not checked.
        if (length < chunkSize) {
            Preconditions.checkState(
                    lastChunkSize == chunkSize, "only last chunk may be smaller than chunk size"
            );
        }

        // Taken from the underlying channel before this write's data is buffered.
        lastChunkPosition = channel.position();
        lastChunkSize = length;
        // write contents of buffer to chunk output once:
        // copy from buffer-array to chunk-buffer
        // and allow chunked-output-stream to manage creation of chunk-buffers
        // no temporary buffers required
        // for source buffer use underlying buffer to avoid copy if possible
        if (src.hasArray()) {
            // Array-backed buffers are read in place, starting at arrayOffset plus position, so no
            // copy is made.
            chunkOutput.writeData(src.array(), src.arrayOffset() + src.position(), length);
        } else {
            final byte[] copy = new byte[length];
            // duplicate lets get fill the copy without moving src; in both branches src's position
            // is advanced once by length afterwards.
            src.duplicate().get(copy);
            chunkOutput.writeData(copy, 0, length);
        }
        // mark current input buffer as read
        src.position(src.position() + length);
        position += length;
        size = Math.max(size, position);
        return length;
    }

    @Override
    public long position() throws IOException {
        // Even a position query on a fresh channel writes the header, since it goes through
        // writeHeader.
        writeHeader();
        Preconditions.checkState(state == State.EXPECT_CHUNKS);
        return position;
    }

    @Override
    public SeekableByteChannel position(final long newPosition) throws IOException {
        // Only sequential writing is supported; any seek throws.
        throw new UnsupportedOperationException("repositioning of data pack output not implemented");
    }

    @Override
    public long size() throws IOException {
        writeHeader();
        Preconditions.checkState(state == State.EXPECT_CHUNKS);
        return size;
    }

    @Override
    public SeekableByteChannel truncate(final long size) throws IOException {
        writeHeader();
        Preconditions.checkState(state == State.EXPECT_CHUNKS);

        // The buffered output is truncated first, then the local bookkeeping is adjusted.
        chunkOutput.truncate(size);
        // When the cut lands at or before the latest write, the last chunk is recomputed from
        // size. With chunkSize 65536, size 70000 gives remainder 4464, so lastChunkSize becomes
        // 4464; size 131072 gives remainder 0, restoring lastChunkSize to 65536 so a short write
        // is allowed again.
        if (size <= lastChunkPosition) {
            final int remainder = (int) (size % chunkSize);
            lastChunkPosition = position - remainder;
            lastChunkSize = remainder == 0 ? chunkSize : remainder;
        }
        this.size = size;

        // this reset is as intended by specification, but other libraries
        // may not support this behavior, since the truncate operation is not required at all
        position = Math.min(position, size);

        return this;
    }

    @Override
    public boolean isOpen() {
        // Open state comes only from the underlying channel, which close always closes.
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        // A second close returns at once, so closing is idempotent.
        if (state == State.END) {
            return;
        }

        try {
            // Writing the header here means a pack that received no data still gets a header
            // before its buffered output is closed.
            writeHeader();
            chunkOutput.close();
        } finally {
            state = State.END;
            channel.close();
        }
    }

}
