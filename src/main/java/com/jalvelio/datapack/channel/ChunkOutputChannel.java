/*
 * A write-only SeekableByteChannel in which each write becomes one chunk on the wrapped channel.
 * The chunk is optionally compressed, gets a checksummed header, and is encrypted through
 * encryptGCM with an IV derived from the header. The chunk's byte offset, relative to where the
 * wrapped channel stood at first use, is recorded in ChunkIndex under slot logicalPosition /
 * chunkSize, which lets position and truncate jump to chunk boundaries. Logical position and size
 * count uncompressed bytes, and close appends the END_OF_CHUNKS magic.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.datapack.ChunkFormatType;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.security.EncryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.SeekableByteChannel;

class ChunkOutputChannel implements SeekableByteChannel {
    private final SeekableByteChannel channel;
    private final ChunkCompression compression;
    private final SecureKey chunkKey;
    private final EncryptionService encryption;
    private final ByteBuffer compressedChunk;
    private final ByteBuffer encryptedChunk;
    /**
     * Header build area: the longest header, a compressed chunk, is 4 magic + 4 + 4 size bytes + 2
     * checksum + 2 zero + 16 tag = 32 bytes, with an 8-byte position briefly occupying bytes 14 to
     * 21 while the IV is computed.
     */
    private final byte[] scratch = new byte[32];
    private final int chunkSize;
    private final ChunkIndex chunkIndex;
    private final DataIntegrityService dataIntegrityService = new DataIntegrityService();
    /**
     * Receives the tag that encryptGCM produces for the current chunk; it is copied to the end of
     * the header.
     */
    private final byte[] tag = new byte[16];

    /**
     * A value of -1 means init has not run; afterwards it holds the wrapped channel's position at
     * first use, the base for every index offset.
     */
    private long channelOffset = -1;
    /**
     * Logical, uncompressed byte position, advanced by each write.
     */
    private long channelPosition = 0;
    private long channelSize = 0;

    ChunkOutputChannel(SeekableByteChannel channel, ChunkCompression compression, EncryptionService encryption, SecureKey chunkKey,
            int chunkSize, ChunkIndex chunkIndex) {
        Preconditions.checkNotNull(channel, "channel");
        Preconditions.checkNotNull(encryption, "encryption");
        Preconditions.checkNotNull(chunkKey, "chunkKey");

        this.channel = channel;
        this.compression = compression;
        this.encryption = encryption;
        this.chunkKey = chunkKey;
        this.chunkSize = chunkSize;
        // Sized by getMaxCompressedSize so any compress output fits; it is null when no
        // compression is configured.
        this.compressedChunk = compression == null ? null : ByteBuffer.allocate(compression.getMaxCompressedSize(chunkSize));
        this.encryptedChunk = ByteBuffer.allocate(chunkSize);
        this.chunkIndex = chunkIndex;
    }

    /**
     * Runs lazily from write, position and size, so the base offset is the wrapped channel's
     * position at first use, not at construction.
     */
    private void init() throws IOException {
        if (channelOffset != -1) {
            return;
        }

        channelOffset = this.channel.position();
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        throw new NonReadableChannelException();
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        // The buffer must be non-empty and start at position 0; compress and encryptGCM read
        // through array(), so it must be array-backed.
        Preconditions.checkState(src.position() == 0, "position expected");
        Preconditions.checkState(src.limit() > 0, "writing an empty chunk");

        init();

        int uncompressedSize = src.remaining();

        // Chunk data to write
        ByteBuffer chunk;
        int compressedSize;
        boolean isCompressed;

        // Compress chunk
        if (this.compression == null) {
            compressedSize = src.remaining();
            chunk = src;
            isCompressed = false;
        } else {
            this.compressedChunk.clear();
            this.compressedChunk.limit(
                    this.compression.compress(src.array(), src.position(), src.remaining(), this.compressedChunk.array(), 0));

            // If compressed size is not smaller than uncompressed size, store uncompressed
            if (this.compressedChunk.remaining() >= uncompressedSize) {
                compressedSize = src.remaining();
                chunk = src;
                isCompressed = false;
            } else {
                compressedSize = this.compressedChunk.remaining();
                chunk = this.compressedChunk;
                isCompressed = true;
            }
        }

        ByteBufferDataOutput header = new ByteBufferDataOutput(scratch);
        // The uncompressed header is magic plus uncompressed size (8 bytes); the compressed header
        // adds the compressed size (12 bytes).
        if (!isCompressed) {
            header.writeData(ChunkFormatType.ENCRYPTED_UNCOMPRESSED.getMagicBytes());
            header.writeInt32(uncompressedSize);
        } else {
            header.writeData(ChunkFormatType.ENCRYPTED_LZ4.getMagicBytes());
            header.writeInt32(uncompressedSize);
            header.writeInt32(compressedSize);
        }

        // Checksum the header.
        short checksum = dataIntegrityService.checksum(scratch, 0, (int) header.position());
        header.writeInt16(checksum);

        // Include the channel position in the IV input
        header.writeInt64(this.channelPosition);

        // Compute IV
        byte[] iv = this.dataIntegrityService.iv(scratch, 0, (int) header.position());

        // Drop the channel position from the header again; it only feeds the IV
        header.position(header.position() - Long.BYTES);
        header.writeInt16((short) 0);

        // Encrypt chunk
        encryptedChunk.clear();
        encryptedChunk.limit(chunk.remaining());
        int length = encryption.encryptGCM(chunkKey, iv, tag, chunk.array(), chunk.position(),
                chunk.remaining(), encryptedChunk.array(), 0);
        // The ciphertext must be the same length as the input, because encryptedChunk's limit was
        // set to that length.
        Preconditions.checkState(length == chunk.remaining());
        chunk = this.encryptedChunk;

        header.writeData(tag);

        // The position is advanced before the index update, so the slot is computed by subtracting
        // uncompressedSize back out.
        channelPosition += uncompressedSize;
        channelSize = Math.max(channelPosition, channelSize);

        // Stores the header's offset relative to channelOffset, e.g. chunkSize 64 and a chunk
        // starting at logical 128 goes to slot 2; set only allows a slot up to the index size, so
        // it either overwrites a slot or appends one.
        chunkIndex.set((int) ((channelPosition - uncompressedSize) / chunkSize), channel.position() - channelOffset);
        channel.write(ByteBuffer.wrap(scratch, 0, (int) header.position()));

        // Write encrypted chunk
        channel.write(chunk);

        // Marks the whole source as consumed.
        src.position(src.limit());

        return uncompressedSize;
    }

    @Override
    public long position() throws IOException {
        init();
        return channelPosition;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException {
        init();
        // Only chunk boundaries are accepted, e.g. 128 with chunkSize 64 reads slot 2; that slot
        // must already exist or ChunkIndex.get rejects it.
        Preconditions.checkArgument(newPosition % chunkSize == 0, "new position %s must be on a chunk boundary",
                newPosition);
        long chunkOffset = chunkIndex.get((int) (newPosition / chunkSize));
        this.channel.position(chunkOffset + channelOffset);
        this.channelPosition = newPosition;
        return this;
    }

    @Override
    public long size() throws IOException {
        init();
        return channelSize;
    }

    @Override
    public SeekableByteChannel truncate(long newSize) throws IOException {
        long size = size();
        Preconditions.checkArgument(newSize % chunkSize == 0, "new size %s must be on a chunk boundary",
                newSize);
        Preconditions.checkArgument(newSize <= size, "new size %s must be less or equal to channel size %s", newSize,
                size);

        int index = (int) (newSize / chunkSize);
        // When truncating at the current position, that chunk may have no index slot yet, so the
        // wrapped channel's current offset is used instead.
        long chunkOffset = newSize == channelPosition ? channel.position() - channelOffset : chunkIndex.get(index);
        chunkIndex.truncate(index);
        this.channel.truncate(chunkOffset + channelOffset);

        channelSize = newSize;
        // The position is clamped so it never lies past the new end.
        channelPosition = Math.min(channelPosition, newSize);

        return this;
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public void close() throws IOException {
        // The wrapped channel is closed even if writing the end marker fails; chunkIndex is not
        // closed here.
        try {
            channel.write(ByteBuffer.wrap(ChunkFormatType.END_OF_CHUNKS.getMagicBytes()));
        } finally {
            channel.close();
        }
    }
}
