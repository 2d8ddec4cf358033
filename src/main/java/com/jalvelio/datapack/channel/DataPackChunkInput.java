/*
 * Decodes a chunk stream. The stream starts with a signature, version 8 and an encrypted list of
 * keys, and each chunk after it starts with a 4-byte format code. Data chunks carry a size header
 * with a checksum, a key id, a 16-byte tag and a GCM-encrypted payload, which is LZ4-compressed in
 * one format. The IV comes from the header fields plus the chunk's uncompressed position in the
 * entry. The scratch, tag and chunk arrays are reused on every call, so one instance serves one
 * read at a time.
 */
package com.jalvelio.datapack.channel;

import com.jalvelio.common.Memory;
import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.channel.DataInput;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.lz4.Lz4Compression;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

class DataPackChunkInput {

    private static final int ANC1 = 0x414E4331; // 'ANC1'
    private static final int AEN1 = 0x41454E31; // 'AEN1'
    private static final int AE41 = 0x41453431; // 'AE41'
    private static final int AEP1 = 0x41455031; // 'AEP1'
    private static final int ANUL = 0x414E554C; // 'ANUL'
    private static final int ANE1 = 0x414E4531; // 'ANE1'
    private static final int AEND = 0x41454E44; // 'AEND'

    /**
     * Zero-length input and output for checking a parent chunk's tag when there is no payload.
     */
    private static final byte[] EMPTY = new byte[0];

    private final Lz4Compression lz4;
    private final DataIntegrityService dataIntegrityService;
    private final DecryptionService decryption;

    /**
     * 22 bytes fits the largest IV input: 4 format + 4 uncompressed + 4 compressed + 2 checksum +
     * 8 position for the LZ4 format. The uncompressed format uses 18 of them.
     */
    private final byte[] scratch = new byte[22];
    private final byte[] tag = new byte[16];
    /**
     * Both arrays are chunkSize long, and the header checks reject any size that would not fit
     * them.
     */
    private final byte[] compressedChunk;
    private final byte[] encryptedChunk;

    DataPackChunkInput(Lz4Compression lz4, DataIntegrityService dataIntegrityService,
                       DecryptionService decryption, int chunkSize) {

        this.lz4 = lz4;
        this.dataIntegrityService = dataIntegrityService;
        this.decryption = decryption;

        this.compressedChunk = Memory.newByteArray(chunkSize);
        this.encryptedChunk = Memory.newByteArray(chunkSize);
    }

    /**
     * Must be called before any chunk is read; the keys in the returned header are what readChunk
     * decrypts with.
     */
    ChunkStreamHeader readStreamHeader(DataInput input, SecureKey streamKey) throws IOException {
        int signature = input.readInt32();
        Preconditions.checkState(signature == ANC1, "expected chunk stream signature 'ANC1'");

        byte version = input.readInt8();
        Preconditions.checkState(version == 8, "unsupported chunk stream version: " + version);

        ImmutableList<SecureKey> chunkStreamKeys = readChunkStreamKeys(input, streamKey);

        return new ChunkStreamHeader(signature, version, chunkStreamKeys);
    }

    private ImmutableList<SecureKey> readChunkStreamKeys(DataInput input, SecureKey streamKey) throws IOException {

        short keyCount = input.readInt16();
        // Rejects counts that are zero, negative or too large for the buffer. With a chunkSize of
        // 65536, 2047 keys need 65532 bytes and are accepted, while 2048 keys need 65564 bytes and
        // are rejected.
        if (keyCount <= 0 || 28 + 32 * keyCount > encryptedChunk.length) {
            throw new InvalidChunkStreamKeyListCountException(keyCount);
        }

        // 28 bytes of framing plus 32 bytes per key
        input.readFully(encryptedChunk, 0, 28 + 32 * keyCount);

        return decryption.decryptKeyList(streamKey, encryptedChunk, keyCount);
    }

    /**
     * The caller's buffer must have a capacity of exactly Chunk.BUFFER_SIZE. For data chunks the
     * decoded bytes start at index 0 and the limit marks their end. Error, heartbeat and end
     * chunks are only a format code and return a marker chunk without reading further.
     */
    public Chunk readChunk(DataInput input, ChunkStreamHeader streamHeader,
                           long entryUncompressedPosition, ByteBuffer data) throws IOException {
        Preconditions.checkNotNull(data, "data");
        Preconditions.checkArgument(
                data.capacity() == Chunk.BUFFER_SIZE,
                "data capacity must equal chunk buffer size %s, but is %s",
                Chunk.BUFFER_SIZE, data.capacity());
        // Resets position and limit so nothing left from the previous chunk affects this one.
        data.clear();

        int dataFormat = input.readInt32();
        switch (dataFormat) {
            case ANE1:
                return Chunk.errorChunk();

            case ANUL:
                return Chunk.heartbeatChunk();

            case AEND:
                return Chunk.endChunk();

            case AEN1:
                return readUncompressedChunk(input, streamHeader.getKeys(),
                        entryUncompressedPosition, dataFormat, data);

            case AE41:
                return readLz4Chunk(input, streamHeader.getKeys(),
                        entryUncompressedPosition, dataFormat, data);

            case AEP1:
                return readParentChunk(input, streamHeader.getKeys(), dataFormat);

            default:
                throw new InvalidChunkDataFormatException(dataFormat);
        }
    }

    /**
     * Moves past one chunk without decrypting it. It returns true for data, heartbeat and parent
     * chunks, after which more chunks may follow, and false for error and end chunks. Size headers
     * are verified before skipping, so a corrupt size is rejected instead of being used as a skip
     * length.
     */
    boolean skipChunk(DataInput input, ChunkStreamHeader streamHeader) throws IOException {
        int dataFormat = input.readInt32();
        switch (dataFormat) {
            case ANE1:
                return false;

            case ANUL:
                return true;

            case AEND:
                return false;

            case AEN1: {
                int uncompressedSize = input.readInt32();
                short checksum = input.readInt16();
                verifyUncompressedHeader(dataFormat, uncompressedSize, checksum);
                // key id (2 bytes) and tag (16 bytes) precede the payload
                input.skip(18 + uncompressedSize);
                return true;
            }

            case AE41: {
                int uncompressedSize = input.readInt32();
                int compressedSize = input.readInt32();
                short checksum = input.readInt16();
                verifyCompressedHeader(dataFormat, uncompressedSize, compressedSize, checksum);
                // key id (2 bytes) and tag (16 bytes) precede the payload
                input.skip(18 + compressedSize);
                return true;
            }

            case AEP1:
                // A parent chunk has no payload, so reading it in full also checks its tag.
                readParentChunk(input, streamHeader.getKeys(), dataFormat);
                return true;

            default:
                throw new InvalidChunkDataFormatException(dataFormat);
        }
    }

    /**
     * Returns the shared tag array, which the next call overwrites.
     */
    private byte[] readTag(DataInput input) throws IOException {
        input.readFully(tag, 0, tag.length);
        return tag;
    }

    private Chunk readUncompressedChunk(DataInput input, List<SecureKey> secretKeys,
                                        long entryUncompressedPosition, int dataFormat,
                                        ByteBuffer data) throws IOException {
        int uncompressedSize = input.readInt32();
        short checksum = input.readInt16();

        verifyUncompressedHeader(dataFormat, uncompressedSize, checksum);

        // Read as a signed short, so ids of 32768 or more arrive negative and verifyKeyId rejects
        // them.
        short keyId = input.readInt16();

        verifyKeyId(secretKeys, keyId);

        // The IV input covers the format, size, checksum and the entry position (4+4+2+8 = 18
        // bytes), so the same bytes at another position give a different IV.
        ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
        dataOutput.writeInt32(dataFormat);
        dataOutput.writeInt32(uncompressedSize);
        dataOutput.writeInt16(checksum);
        dataOutput.writeInt64(entryUncompressedPosition);

        byte[] iv = dataIntegrityService.iv(scratch, 0, 18);

        byte[] tag = readTag(input);

        // An uncompressed payload is exactly uncompressedSize bytes, already bounded by the
        // encrypted buffer's length.
        input.readFully(encryptedChunk, 0, uncompressedSize);

        decryption.decryptGCM(secretKeys.get(keyId), iv, tag,
                encryptedChunk, 0, uncompressedSize,
                data.array(), 0);

        // The limit marks how many decoded bytes in the caller's buffer are valid.
        data.limit(uncompressedSize);

        return Chunk.dataChunk(0, uncompressedSize, data.array());
    }

    private Chunk readLz4Chunk(DataInput input, List<SecureKey> secretKeys,
                               long entryUncompressedPosition,
                               int dataFormat, ByteBuffer data) throws IOException {
        int uncompressedSize = input.readInt32();
        int compressedSize = input.readInt32();
        short checksum = input.readInt16();

        verifyCompressedHeader(dataFormat, uncompressedSize, compressedSize, checksum);

        short keyId = input.readInt16();

        verifyKeyId(secretKeys, keyId);

        ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
        dataOutput.writeInt32(dataFormat);
        dataOutput.writeInt32(uncompressedSize);
        // Unlike the uncompressed format, the compressed size is also part of the IV input, which
        // makes it 22 bytes.
        dataOutput.writeInt32(compressedSize);
        dataOutput.writeInt16(checksum);
        dataOutput.writeInt64(entryUncompressedPosition);

        byte[] iv = dataIntegrityService.iv(scratch, 0, 22);

        byte[] tag = readTag(input);

        input.readFully(encryptedChunk, 0, compressedSize);

        // Decrypts into a separate array first, because the plaintext is still compressed.
        decryption.decryptGCM(secretKeys.get(keyId), iv, tag,
                encryptedChunk, 0, compressedSize,
                compressedChunk, 0);

        // The decompressor gets the compressed length, and the header's uncompressed size sets the
        // limit.
        lz4.decompress(compressedChunk, 0, compressedSize, data.array(), 0);

        data.limit(uncompressedSize);

        return Chunk.dataChunk(0, uncompressedSize, data.array());
    }

    /**
     * A parent chunk holds only a size and a tag. The tag authenticates the 8-byte header under
     * the first key.
     */
    private Chunk readParentChunk(DataInput input, List<SecureKey> secretKeys, int dataFormat) throws IOException {
        int uncompressedSize = input.readInt32();
        byte[] tag = readTag(input);

        verifyParent(secretKeys, dataFormat, uncompressedSize, tag);

        return Chunk.parentChunk(uncompressedSize);
    }

    private void verifyKeyId(List<SecureKey> secretKeys, short keyId) throws IOException {
        // Guards the key list lookup used for decryption.
        if (keyId < 0 || keyId >= secretKeys.size()) {
            throw new InvalidChunkKeyIdException(keyId, (short) secretKeys.size());
        }
    }

    private void verifyParent(List<SecureKey> secretKeys, int dataFormat, int uncompressedSize, byte[] tag) throws IOException {
        Preconditions.checkArgument(dataFormat == AEP1);

        if (uncompressedSize < 0) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }

        ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
        output.writeInt32(dataFormat);
        output.writeInt32(uncompressedSize);

        // verify header tag
        byte[] iv = dataIntegrityService.iv(scratch, 0, 8);

        // GCM over empty data checks only the tag, which authenticates the header bytes in the IV
        // input.
        decryption.decryptGCM(secretKeys.get(0), iv, tag, EMPTY, 0, 0, EMPTY, 0);
    }

    private void verifyUncompressedHeader(int dataFormat, int uncompressedSize, short checksum) throws IOException {
        Preconditions.checkArgument(dataFormat == AEN1);

        // The payload is read into the encrypted buffer, so it must fit in it.
        if (uncompressedSize < 0 || uncompressedSize > encryptedChunk.length) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }

        ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
        output.writeInt32(dataFormat);
        output.writeInt32(uncompressedSize);

        // verify header checksum
        short calculated = dataIntegrityService.checksum(scratch, 0, 8);
        // The checksum covers only the format and size, not the checksum field itself.
        if (checksum != calculated) {
            throw new InvalidChunkChecksumException(checksum, calculated);
        }
    }

    private void verifyCompressedHeader(int dataFormat, int uncompressedSize, int compressedSize, short checksum) throws IOException {
        Preconditions.checkArgument(dataFormat == AE41);

        // The size must fit both arrays, because the payload passes through each of them.
        if (uncompressedSize < 0 || uncompressedSize > compressedChunk.length
                || uncompressedSize > encryptedChunk.length) {
            throw new InvalidChunkUncompressedSizeException(uncompressedSize);
        }

        // Compressed data may not be larger than its decoded form: a chunk declaring 100
        // uncompressed and 120 compressed bytes is rejected. This also keeps the compressed
        // payload within the buffers.
        if (compressedSize < 0 || uncompressedSize < compressedSize) {
            throw new InvalidChunkCompressedSizeException(uncompressedSize, compressedSize);
        }

        ByteBufferDataOutput output = new ByteBufferDataOutput(scratch);
        output.writeInt32(dataFormat);
        output.writeInt32(uncompressedSize);
        output.writeInt32(compressedSize);

        // verify header checksum
        short calculated = dataIntegrityService.checksum(scratch, 0, 12);
        // Here the checksum covers the format and both sizes, 12 bytes.
        if (checksum != calculated) {
            throw new InvalidChunkChecksumException(checksum, calculated);
        }
    }
}
