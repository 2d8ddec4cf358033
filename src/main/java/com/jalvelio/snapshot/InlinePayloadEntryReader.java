/*
 * Reads the chunk stream of one payload entry from a SnapshotDataInput. readLazyChunk reads a
 * 4-byte format tag and dispatches on it: marker and parent tags become complete meta chunks,
 * while the two data formats have only their header checked and return a LazyDataChunk. The body
 * of a LazyDataChunk is read and decrypted on read, or jumped over on skip. Since both act on the
 * shared input at its current position, each lazy data chunk must be read or skipped before the
 * next readLazyChunk call. A running uncompressed offset goes into the IV input of every data
 * chunk and parent tag. State leaves EXPECT_CHUNKS for DONE on an end or error marker, for ERROR
 * on any IOException, or for REVERTED, and close accepts only those three.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.datapack.channel.DataIntegrityService;
import com.jalvelio.datapack.channel.InvalidChunkChecksumException;
import com.jalvelio.datapack.channel.InvalidChunkCompressedSizeException;
import com.jalvelio.datapack.channel.InvalidChunkDataFormatException;
import com.jalvelio.datapack.channel.InvalidChunkKeyIdException;
import com.jalvelio.datapack.channel.InvalidChunkUncompressedSizeException;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.lz4.Lz4Compression;
import com.jalvelio.payload.LazyChunk;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;

class InlinePayloadEntryReader implements PayloadEntryReader {
    private final SnapshotDataInput input;
    private final long position;
    private final PayloadEntryHeader header;
    private final DecryptionService decryption;

    /**
     * Chunk format tags matched in readLazyChunk; AEN1, AE41 and AEP1 are also written as the
     * first field of the bytes hashed into checksums and IVs.
     */
    private static final int AEN1 = 0x41454e31;
    private static final int AE41 = 0x41453431;
    private static final int AEP1 = 0x41455031;
    private static final int ANUL = 0x414e554c;
    private static final int ANE1 = 0x414e4531;
    private static final int AEND = 0x41454e44;

    private enum State {EXPECT_CHUNKS, REVERTED, DONE, ERROR}

    /**
     * Indexed by the key id stored in each data chunk; parent tags are always checked with index
     * 0.
     */
    private final ImmutableList<SecureKey> secretKeys;
    /**
     * Receives the ciphertext of the current data chunk; its length is an upper bound on the body
     * sizes accepted by the verify methods.
     */
    private final byte[] encryptedChunk;
    /**
     * Holds the decrypted LZ4 body before it is decompressed into the caller's buffer.
     */
    private final byte[] compressedChunk;
    private static final byte[] EMPTY = new byte[0];
    /**
     * 22 bytes is the largest input built here: LZ4 IV 4+4+4+2+8, uncompressed IV 4+4+2+8=18,
     * parent IV 4+4+8=16, and the checksums use the first 8 or 12 bytes.
     */
    private final byte[] scratch = new byte[22];
    /**
     * Reused for the 16-byte authentication tag of each data or parent chunk.
     */
    private final byte[] tag = new byte[16];
    private final DataIntegrityService dataIntegrityService;
    private final Lz4Compression lz4;
    private final ThreadControl threadControl;
    private State state = State.EXPECT_CHUNKS;

    /**
     * Sum of the data lengths of the data and parent chunks seen so far. It is advanced when the
     * header is read, not when the body is read, and revert resets it to 0.
     */
    private long entryUncompressedPosition;

    /**
     * Uses the shared ThreadControl; the private constructor lets the interrupt check be supplied
     * instead.
     */
    InlinePayloadEntryReader(long position, SnapshotDataInput input, PayloadEntryHeader header, DecryptionService decryption, byte[] encryptedChunk, byte[] compressedChunk, DataIntegrityService dataIntegrityService) {
        this(position, input, header, decryption, encryptedChunk, compressedChunk, dataIntegrityService, ThreadControl.INSTANCE);
    }

    private InlinePayloadEntryReader(long position, SnapshotDataInput input, PayloadEntryHeader header, DecryptionService decryption, byte[] encryptedChunk, byte[] compressedChunk, DataIntegrityService dataIntegrityService, ThreadControl threadControl) {
        Preconditions.checkNotNull(input, "input");
        Preconditions.checkNotNull(header, "header");
        Preconditions.checkNotNull(decryption, "decryption");
        Preconditions.checkNotNull(encryptedChunk, "encryptedChunk");
        this.position = position;
        this.input = input;
        this.header = header;
        this.decryption = decryption;
        this.encryptedChunk = encryptedChunk;
        this.secretKeys = header.getKeys();
        this.compressedChunk = compressedChunk;
        this.dataIntegrityService = dataIntegrityService;
        this.lz4 = new Lz4Compression();
        this.threadControl = threadControl;
    }

    @Override
    public PayloadEntryHeader header() {
        return header;
    }

    /**
     * Guards every body read: the buffer must have exactly Chunk.BUFFER_SIZE capacity and the
     * reader must still be in EXPECT_CHUNKS, so a pending lazy chunk cannot be read after revert
     * or after the stream ended.
     */
    private void checkAndClearByteBuffer(ByteBuffer data) {
        Preconditions.checkNotNull(data, "data");
        Preconditions.checkArgument(data.capacity() == Chunk.BUFFER_SIZE, "data capacity must equal chunk buffer size %s, but is %s", Chunk.BUFFER_SIZE, data.capacity());
        Preconditions.checkState(state == State.EXPECT_CHUNKS, "%s expected, but state is %s", State.EXPECT_CHUNKS, state);
        data.clear();
    }

    /**
     * Header after the tag is an int32 size and an int16 checksum; the body that follows is a
     * 2-byte key id, a 16-byte tag and uncompressedSize bytes of ciphertext.
     */
    private LazyChunk readUncompressedLazyChunk(int dataFormat) throws IOException {
        int uncompressedSize = input.readInt32();
        short checksum = input.readInt16();
        verifyUncompressedHeader(dataFormat, uncompressedSize, checksum);

        // Captured before readLazyChunk adds this chunk's length, so the IV uses the chunk's own
        // start offset.
        long uncompressedPosition = entryUncompressedPosition;
        // skipping passes over the key id (2 bytes), the tag (16 bytes) and the encrypted data
        return new LazyDataChunk(uncompressedSize, (data) -> readUncompressedChunk(uncompressedPosition, uncompressedSize, checksum, data), () -> {
            input.seek(input.position() + 2L + 16L + uncompressedSize);
        });
    }

    /**
     * Must be called with the input positioned at the body, right after this chunk's header.
     */
    private Chunk readUncompressedChunk(long uncompressedPosition, int uncompressedSize, short checksum, ByteBuffer data) throws IOException {
        checkAndClearByteBuffer(data);
        short keyId = input.readInt16();
        verifyKeyId(keyId);

        // IV input layout: tag at bytes 0–3, size at 4–7, checksum at 8–9, chunk offset at 10–17.
        // A chunk replayed at another offset, or with a changed header, gets a different IV.
        ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
        dataOutput.writeInt32(AEN1);
        dataOutput.writeInt32(uncompressedSize);
        dataOutput.writeInt16(checksum);
        dataOutput.writeInt64(uncompressedPosition);
        byte[] iv = dataIntegrityService.iv(scratch, 0, 18);

        input.readData(tag);
        input.readData(encryptedChunk, uncompressedSize);

        // Ciphertext and plaintext have the same length here, so decryption writes straight into
        // the caller's backing array; ByteBuffer.array() requires a buffer with an accessible
        // array.
        decryption.decryptGCM(secretKeys.get(keyId), iv, tag, encryptedChunk, 0, uncompressedSize, data.array(), 0);
        // clear() earlier set position 0, so after this the buffer exposes exactly the chunk's
        // bytes.
        data.limit(uncompressedSize);

        return Chunk.dataChunk(0, uncompressedSize, data.array());
    }

    /**
     * Header is int32 uncompressed size, int32 compressed size, int16 checksum. Only
     * compressedSize bytes of ciphertext are stored, which is why the skip below uses that length.
     */
    private LazyChunk readLz4LazyChunk(int dataFormat) throws IOException {
        int uncompressedSize = input.readInt32();
        int compressedSize = input.readInt32();
        short checksum = input.readInt16();
        verifyCompressedHeader(dataFormat, uncompressedSize, compressedSize, checksum);

        long uncompressedPosition = entryUncompressedPosition;
        return new LazyDataChunk(uncompressedSize, (data) -> readLz4Chunk(uncompressedPosition, uncompressedSize, compressedSize, checksum, data), () -> {
            input.seek(input.position() + 2L + 16L + compressedSize);
        });
    }

    /**
     * Same flow as the uncompressed case, but with a 22-byte IV input that also carries
     * compressedSize at bytes 8–11.
     */
    private Chunk readLz4Chunk(long uncompressedPosition, int uncompressedSize, int compressedSize, short checksum, ByteBuffer data) throws IOException {
        checkAndClearByteBuffer(data);
        short keyId = input.readInt16();
        verifyKeyId(keyId);

        ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
        dataOutput.writeInt32(AE41);
        dataOutput.writeInt32(uncompressedSize);
        dataOutput.writeInt32(compressedSize);
        dataOutput.writeInt16(checksum);
        dataOutput.writeInt64(uncompressedPosition);
        byte[] iv = dataIntegrityService.iv(scratch, 0, 22);

        input.readData(tag);
        input.readData(encryptedChunk, compressedSize);

        // Decrypts into compressedChunk first, because the body is still LZ4 data at this point.
        decryption.decryptGCM(secretKeys.get(keyId), iv, tag, encryptedChunk, 0, compressedSize, compressedChunk, 0);
        // Output length is not checked against uncompressedSize here; the limit below uses the
        // header value.
        lz4.decompress(compressedChunk, 0, compressedSize, data.array(), 0);
        data.limit(uncompressedSize);

        return Chunk.dataChunk(0, uncompressedSize, data.array());
    }

    /**
     * A parent chunk carries only a size and a tag, with no key id or body, so it is returned as a
     * finished chunk.
     */
    private Chunk readParentChunk(int dataFormat) throws IOException {
        int uncompressedSize = input.readInt32();
        input.readData(tag);
        verifyParent(dataFormat, uncompressedSize, tag);
        return Chunk.parentChunk(uncompressedSize);
    }

    /**
     * Example: an AEN1 chunk of 1000 bytes, then an AE41 chunk of 500 uncompressed bytes, leave
     * the offset at 1500, and a following AEP1 tag is checked against 1500. ANUL changes neither
     * the offset nor the state.
     */
    @Override
    public LazyChunk readLazyChunk() throws IOException {
        try {
            int dataFormat = input.readInt32();

            LazyChunk chunk;
            switch (dataFormat) {
                // An error marker ends the stream just like AEND, so consumeFully stops on it too.
                case ANE1:
                    state = State.DONE;
                    return new LazyMetaChunk(Chunk.errorChunk());

                case AE41:
                    chunk = readLz4LazyChunk(dataFormat);
                    entryUncompressedPosition += chunk.getDataLength();
                    return chunk;

                case AEN1:
                    chunk = readUncompressedLazyChunk(dataFormat);
                    entryUncompressedPosition += chunk.getDataLength();
                    return chunk;

                case ANUL:
                    return new LazyMetaChunk(Chunk.heartbeatChunk());

                case AEP1:
                    Chunk meta = readParentChunk(dataFormat);
                    entryUncompressedPosition += meta.getDataLength();
                    return new LazyMetaChunk(meta);

                case AEND:
                    state = State.DONE;
                    return new LazyMetaChunk(Chunk.endChunk());

                default:
                    throw new InvalidChunkDataFormatException(dataFormat);
            }
        } catch (IOException ex) {
            state = State.ERROR;
            throw ex;
        }
    }

    /**
     * Reads the header and the body in one call; a failure in either moves the reader to ERROR.
     */
    @Override
    public Chunk readChunk(ByteBuffer data) throws IOException {
        try {
            LazyChunk chunk = readLazyChunk();
            return chunk.read(data);
        } catch (IOException ex) {
            state = State.ERROR;
            throw ex;
        }
    }

    /**
     * Returns the input to the entry start and restarts the offset at 0. The REVERTED state makes
     * later body reads fail in checkAndClearByteBuffer.
     */
    @Override
    public void revert() {
        input.seek(position);
        entryUncompressedPosition = 0;
        state = State.REVERTED;
    }

    /**
     * Meta chunks have no remaining bytes, so their skip does nothing.
     */
    private void skipChunk() throws IOException {
        LazyChunk chunk = readLazyChunk();
        chunk.skip();
    }

    /**
     * Valid ids are 0 to size-1; with 3 keys, ids 0, 1 and 2 pass and 3 or -1 throw.
     */
    private void verifyKeyId(short keyId) throws IOException {
        if (keyId < 0 || keyId >= secretKeys.size()) {
            throw new InvalidChunkKeyIdException(keyId, (short) secretKeys.size());
        }
    }

    /**
     * Uses the offset before this parent's length is added, because readLazyChunk adds it only
     * after readParentChunk returns.
     */
    private void verifyParent(int dataFormat, int uncompressedSize, byte[] tag) throws IOException {
        Preconditions.checkArgument(dataFormat == AEP1);
        if (uncompressedSize < 0) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }

        // IV input is tag, size and current offset: 4+4+8 = 16 bytes.
        ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
        output.writeInt32(dataFormat);
        output.writeInt32(uncompressedSize);
        output.writeInt64(entryUncompressedPosition);
        byte[] iv = dataIntegrityService.iv(scratch, 0, 16);

        // authenticates the tag only; there is no payload to decrypt
        decryption.decryptGCM(secretKeys.get(0), iv, tag, EMPTY, 0, 0, EMPTY, 0);
    }

    /**
     * The checksum covers only the tag and size (8 bytes), not the body.
     */
    private void verifyUncompressedHeader(int dataFormat, int uncompressedSize, short checksum) throws IOException {
        Preconditions.checkArgument(dataFormat == AEN1);
        // Example: 70000 is rejected by the 65536 cap even if encryptedChunk is larger.
        if (uncompressedSize < 0 || uncompressedSize > 65536 || uncompressedSize > encryptedChunk.length) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }

        ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
        output.writeInt32(dataFormat);
        output.writeInt32(uncompressedSize);
        short calculated = dataIntegrityService.checksum(scratch, 0, 8);
        if (checksum != calculated) {
            throw new InvalidChunkChecksumException(checksum, calculated);
        }
    }

    /**
     * The checksum covers tag, uncompressed size and compressed size: 12 bytes.
     */
    private void verifyCompressedHeader(int dataFormat, int uncompressedSize, int compressedSize, short checksum) throws IOException {
        Preconditions.checkArgument(dataFormat == AE41);
        if (uncompressedSize < 0 || uncompressedSize > 65536) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }
        // The compressed size may not exceed the uncompressed size and must fit both working
        // buffers.
        if (compressedSize < 0 || uncompressedSize < compressedSize
                || compressedSize > encryptedChunk.length || compressedSize > compressedChunk.length) {
            throw new InvalidChunkCompressedSizeException(uncompressedSize, compressedSize);
        }
        ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
        output.writeInt32(dataFormat);
        output.writeInt32(uncompressedSize);
        output.writeInt32(compressedSize);
        short calculated = dataIntegrityService.checksum(scratch, 0, 12);
        if (checksum != calculated) {
            throw new InvalidChunkChecksumException(checksum, calculated);
        }
    }

    /**
     * Skips chunks until an end or error marker sets DONE.
     */
    @Override
    public void consumeFully() throws IOException {
        try {
            while (state != State.DONE) {
                // Checked before each chunk, so a long stream can be abandoned with
                // InterruptedIOException, which also sets ERROR.
                if (threadControl.isInterrupted()) {
                    throw new InterruptedIOException();
                }
                skipChunk();
            }
        } catch (IOException ex) {
            state = State.ERROR;
            throw ex;
        }
    }

    /**
     * Counts bytes from the entry start, including any seek still pending in the input.
     */
    @Override
    public long getReadLength() {
        return input.position() - position;
    }

    /**
     * Closes nothing; it only asserts that the entry was finished, failed or reverted.
     */
    @Override
    public void close() throws IOException {
        Preconditions.checkState(state == State.DONE || state == State.ERROR || state == State.REVERTED, "%s, %s or %s expected, but state is %s", State.DONE, State.ERROR, State.REVERTED, state);
    }

    /**
     * These are separate interfaces because lambdas for the standard functional types cannot throw
     * IOException.
     */
    private interface DataChunkReadControl {
        Chunk read(ByteBuffer data) throws IOException;
    }

    private interface DataChunkSkipControl {
        void skip() throws IOException;
    }

    /**
     * Wraps a chunk that is already complete, so read ignores the buffer and skip has nothing to
     * consume.
     */
    private static class LazyMetaChunk implements LazyChunk {
        private final Chunk chunk;

        LazyMetaChunk(Chunk chunk) {
            this.chunk = chunk;
        }

        public Chunk.Type getType() {
            return chunk.getType();
        }

        @Override
        public int getDataLength() {
            return chunk.getDataLength();
        }

        @Override
        public Chunk read(ByteBuffer data) throws IOException {
            return chunk;
        }

        @Override
        public void skip() throws IOException {
        }
    }

    /**
     * Holds closures bound to the header values, so the body's I/O and decryption happen only on
     * read, or are avoided by a seek on skip.
     */
    private static class LazyDataChunk implements LazyChunk {
        private final int dataLength;
        private final DataChunkReadControl readControl;
        private final DataChunkSkipControl skipControl;

        LazyDataChunk(int dataLength, DataChunkReadControl readControl, DataChunkSkipControl skipControl) {
            this.dataLength = dataLength;
            this.readControl = readControl;
            this.skipControl = skipControl;
        }

        public Chunk.Type getType() {
            return Chunk.Type.DATA;
        }

        @Override
        public int getDataLength() {
            return dataLength;
        }

        @Override
        public Chunk read(ByteBuffer data) throws IOException {
            return readControl.read(data);
        }

        @Override
        public void skip() throws IOException {
            skipControl.skip();
        }
    }
}
