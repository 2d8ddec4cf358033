/*
 * Writes an encrypted chunk stream. writeChunkStreamHeader must run first: it emits the stream
 * marker and version byte 8, then generates a fresh chunk key and writes it wrapped under
 * outputKey, and every later encryption uses that key. writeChunk then dispatches each chunk by
 * type. Data chunks are compressed when that saves space, sealed with GCM and given a small
 * header; parent chunks carry only an authentication tag; heartbeat, progress, error and end
 * chunks are bare markers. Headers are built in one reusable scratch array, and its full contents,
 * including an entry position that is never written out, feed the IV derivation.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.Memory;
import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.datapack.ChunkFormatType;
import com.jalvelio.datapack.DataPackFormatType;
import com.jalvelio.datapack.channel.DataIntegrityService;
import com.jalvelio.datapack.compression.Chunk;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.security.EncryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

class DataPackChunkOutput
{
    private final DataIntegrityService dataIntegrityService;
    private final EncryptionService security;
    private final SecureKey outputKey;
    private final DataOutput output;
    private final ChunkCompression compression;
    private static final byte[] EMPTY = new byte[0];
    /**
     * 22 bytes is the largest header, the compressed one: a marker, two int32 lengths, an int16
     * checksum and an int64 position.
     */
    private final byte[] scratch = new byte[22];
    private final byte[] tag = new byte[16];
    /**
     * Sized by compression.getMaxCompressedSize(chunkSize), and null when no compression is
     * configured.
     */
    private final byte[] compressedChunk;
    /**
     * Holds at most chunkSize bytes of ciphertext; compressed data reaches it only when it is
     * shorter than the uncompressed input, so any input of up to chunkSize bytes fits.
     */
    private final byte[] encryptedChunk;
    /**
     * Set by writeChunkStreamHeader; data and parent chunks encrypt under this key, so that call
     * has to come first.
     */
    private SecureKey chunksKey;

    DataPackChunkOutput(DataIntegrityService dataIntegrityService, EncryptionService security,
                        SecureKey outputKey, DataOutput output, ChunkCompression compression, int chunkSize) {
        this.dataIntegrityService = dataIntegrityService;
        this.security = security;
        this.outputKey = outputKey;
        this.output = output;
        this.compression = compression;
        this.compressedChunk = compression == null ? null : Memory.newByteArray(compression.getMaxCompressedSize(chunkSize));
        this.encryptedChunk = Memory.newByteArray(chunkSize);
    }

    void writeChunkStreamHeader() throws IOException {
        output.writeData(DataPackFormatType.CHUNKED.getMagicBytes());
        output.writeInt8((byte) 8);
        this.chunksKey = security.createRandomKey();
        writeChunkKeyList(chunksKey);
    }

    private void writeChunkKeyList(SecureKey chunkKey) throws IOException {
        byte[] keyList = security.encryptKeyList(outputKey, ImmutableList.of(chunkKey));
        output.writeData(keyList, keyList.length);
    }

    /**
     * Returns the number of ciphertext bytes for a data chunk, which is the compressed length when
     * compression wins, and 0 for every other chunk type.
     */
    public int writeChunk(long uncompressedEntryPosition, Chunk chunk) throws IOException {
        switch (chunk.getType()) {
            case DATA:
                return writeDataChunk(uncompressedEntryPosition, chunk);
            case PARENT:
                writeParentChunk(uncompressedEntryPosition, chunk);
                return 0;
            case HEARTBEAT:
                writeHeartbeatChunk();
                return 0;
            case PROGRESS:
                writeProgressChunk(chunk);
                return 0;
            case ERROR:
                writeErrorChunk();
                return 0;
            case END:
                writeEndOfChunks();
                return 0;
            default:
                throw new IllegalStateException("unknown chunk type: " + chunk.getType());
        }
    }

    private void writeHeartbeatChunk() throws IOException {
        output.writeData(ChunkFormatType.HEARTBEAT.getMagicBytes());
    }

    private void writeProgressChunk(Chunk chunk) throws IOException {
        output.writeData(ChunkFormatType.PROGRESS.getMagicBytes());
        output.writeData(chunk.getData());
    }

    private void writeErrorChunk() throws IOException {
        output.writeData(ChunkFormatType.ERROR.getMagicBytes());
    }

    private void writeParentChunk(long uncompressedEntryPosition, Chunk chunk) throws IOException {
        Preconditions.checkArgument(chunk.getDataLength() > 0, "parent chunk must have length");

        // Scratch holds the marker and length in its first 8 bytes and the entry position in the
        // next 8; all 16 bytes feed the IV, but only the first 8 are written.
        ByteBufferDataOutput chunkOutput = new ByteBufferDataOutput(scratch);
        chunkOutput.writeData(ChunkFormatType.ENCRYPTED_PARENT.getMagicBytes());
        chunkOutput.writeInt32(chunk.getDataLength());
        chunkOutput.writeInt64(uncompressedEntryPosition);

        byte[] iv = dataIntegrityService.iv(scratch, 0, 16);

        // encrypting no data only produces the authentication tag
        security.encryptGCM(chunksKey, iv, tag, EMPTY, 0, 0, EMPTY, 0);

        output.writeData(scratch, 8);
        output.writeData(tag);
    }

    private int writeDataChunk(long uncompressedEntryPosition, Chunk chunk) throws IOException {
        Preconditions.checkArgument(chunk.getDataLength() > 0, "data chunk must have length");

        int uncompressedLength = chunk.getDataLength();
        // Without compression the length equals the input length, which forces the uncompressed
        // branch below.
        int compressedLength = compression == null
                ? uncompressedLength
                :   compression.compress(chunk.getData(), chunk.getDataOffset(), uncompressedLength, compressedChunk, 0);

        // Compression is used only if it strictly shrinks the data: a 1000-byte chunk that
        // compresses to 1000 bytes is stored uncompressed, while one that compresses to 600 bytes
        // is stored compressed and the method returns 600.
        if (uncompressedLength <= compressedLength) {
            return writeEncryptedUncompressedChunk(uncompressedEntryPosition, chunk.getData(), chunk.getDataOffset(), chunk.getDataLength());
        } else {
            return writeEncryptedCompressedChunk(uncompressedEntryPosition, uncompressedLength, compressedChunk, 0, compressedLength);
        }
    }

    private int writeEncryptedUncompressedChunk(long uncompressedEntryPosition, byte[] input, int inputOffset, int inputLength) throws IOException {
        ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
        dataOutput.writeData(ChunkFormatType.ENCRYPTED_UNCOMPRESSED.getMagicBytes());
        dataOutput.writeInt32(inputLength);

        // The checksum covers the 8 bytes of marker and length and is stored directly after them.
        short checksum = dataIntegrityService.checksum(scratch, 0, 8);
        dataOutput.writeInt16(checksum);
        dataOutput.writeInt64(uncompressedEntryPosition);

        // Only the marker, length and checksum are written, followed by two zero bytes; the entry
        // position stays in scratch, where it shapes the 18-byte IV input without being stored.
        output.writeData(scratch, 10);
        output.writeInt16((short) 0);

        byte[] iv = dataIntegrityService.iv(scratch, 0, 18);
        byte[] tag = new byte[16];

        int outputLength = this.security.encryptGCM(chunksKey, iv, tag, input, inputOffset, inputLength, encryptedChunk, 0);
        // GCM output is as long as its input, with the tag returned separately, so any other count
        // means the encryption call misbehaved.
        Preconditions.checkState(outputLength == inputLength);
        output.writeData(tag); // write 16 bytes

        output.writeData(encryptedChunk, outputLength); // write inputLength bytes
        return outputLength;
    }

    private int writeEncryptedCompressedChunk(long uncompressedEntryPosition, int uncompressedLength, byte[] compressed, int compressedOffset, int compressedLength)
            throws IOException {
        ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(scratch);
        dataOutput.writeData(ChunkFormatType.ENCRYPTED_LZ4.getMagicBytes());
        dataOutput.writeInt32(uncompressedLength);
        dataOutput.writeInt32(compressedLength);

        // Here the checksum spans 12 bytes, the marker plus both lengths, and the IV input grows
        // to 22 bytes once the position is appended.
        short checksum = dataIntegrityService.checksum(scratch, 0, 12);
        dataOutput.writeInt16(checksum);
        dataOutput.writeInt64(uncompressedEntryPosition);

        // Writes the marker, both lengths and the checksum, then two zero bytes: the same layout
        // as the uncompressed header plus one extra length field.
        output.writeData(scratch, 14);
        output.writeInt16((short) 0);

        byte[] iv = dataIntegrityService.iv(scratch, 0, 22);

        int outputLength = security.encryptGCM(chunksKey, iv, tag, compressed, compressedOffset, compressedLength, encryptedChunk, 0);
        Preconditions.checkState(outputLength == compressedLength);

        output.writeData(tag); // write 16 bytes

        output.writeData(encryptedChunk, outputLength); // write compressedLength bytes
        return outputLength;
    }

    private void writeEndOfChunks() throws IOException {
        output.writeData(ChunkFormatType.END_OF_CHUNKS.getMagicBytes());
    }
}
