/*
 * Reads a payload container in order. header() parses the PayloadHeader once and caches it, and
 * readEntry makes sure that has happened before it decodes each entry's type byte, item id and
 * entry kind. Full and patch entries carry a chunk stream signature, version 8 and an encrypted
 * key list that is unwrapped with containerKey. Patch entries also carry an encrypted thumbprint
 * and are accepted only in partial payloads, while missing entries carry nothing after the id.
 * Each entry comes back as an inner reader that shares this object's input, decryption service,
 * integrity service and 64 KiB buffers, and closing that reader also closes the input.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.jalvelio.datapack.channel.DataIntegrityService;
import com.jalvelio.datapack.channel.InvalidChunkStreamKeyListCountException;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadType;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;

public class GlobalPayloadContainerReader implements Closeable
{
    private static final int ANC1 = 0x414E4331;
    private static final int _32KB = 32 * 1024;

    /**
     * Entry kinds, read after the item id in readPayloadEntry.
     */
    private static final int FULL = 0;
    private static final int PATCH = 1;
    private static final int MISSING = 2;

    /**
     * Data type bytes accepted by readEntry; both are decoded the same way.
     */
    private static final int LARGE_PAYLOAD = 0;
    private static final int SMALL_PAYLOAD = 6;

    private final DecryptionService security;
    private final SnapshotDataInput input;
    private final SecureKey containerKey;
    private final DataIntegrityService dataIntegrityService;
    private PayloadHeader payloadHeader;
    private final byte[] compressedChunk;
    private final byte[] encryptedChunk;

    private final byte[] thumbprintIv;

    private final byte[] thumbprintTag;

    private final byte[] thumbprintData;

    public GlobalPayloadContainerReader(SecureKey containerKey, DecryptionService decryption, SnapshotDataInput input) {
        this.containerKey = Preconditions.checkNotNull(containerKey, "containerKey");
        this.security = Preconditions.checkNotNull(decryption, "decryption");
        this.input = Preconditions.checkNotNull(input, "input");

        // encryptedChunk also serves as scratch for thumbprint and key-list ciphertext, so those
        // must fit within its 65536 bytes.
        this.compressedChunk = new byte[65536];
        this.encryptedChunk = new byte[65536];
        this.thumbprintIv = new byte[12];
        this.thumbprintTag = new byte[16];
        this.thumbprintData = new byte[41];
        this.dataIntegrityService = new DataIntegrityService();
    }

    public PayloadHeader header() throws IOException {
        if (payloadHeader == null) {
            payloadHeader = PayloadHeader.parse(input);
        }
        return payloadHeader;
    }

    public PayloadEntryReader readEntry() throws IOException {
        header();
        // The position is taken before the type byte, so the entry reader receives the offset
        // where the entry starts.
        long position = input.position();
        byte dataType = input.readInt8();
        switch (dataType) {
            case LARGE_PAYLOAD:
            case SMALL_PAYLOAD:
                return readDataEntry(position);
            default:
                throw new InvalidPayloadDataTypeException(dataType);
        }
    }

    private Thumbprint readThumbprint() throws IOException {
        byte thumbprintLength = input.readInt8();
        // 41 bytes matches the decrypted layout: an 8-byte data length, a 1-byte hash type and 32
        // hash bytes.
        if (thumbprintLength != 41) {
            throw new InvalidThumbprintLengthException(thumbprintLength, (byte) 41);
        }
        // Reads a 12-byte IV, then a 16-byte tag, then 41 bytes of ciphertext into the shared
        // encryptedChunk.
        input.readData(thumbprintIv);
        input.readData(thumbprintTag);
        input.readData(encryptedChunk, thumbprintLength);
        int decryptedLength = security.decryptGCM(containerKey, thumbprintIv, thumbprintTag, encryptedChunk, 0, thumbprintLength, thumbprintData, 0);
        Preconditions.checkState(decryptedLength == 41, "thumbprint length %s must be 41", decryptedLength);

        ByteBuffer buffer = ByteBuffer.wrap(thumbprintData);
        long dataLength = buffer.getLong();
        byte hashType = buffer.get();

        // Only the low four bits of the type byte are checked, so the high bits may hold any
        // value.
        Preconditions.checkState((hashType & 0xF) == 4, "only compound hash supported, but hash type %s found", hashType);
        byte[] hashData = new byte[32];
        buffer.get(hashData);
        Hash hash = Hash.compound(hashData, _32KB);
        return new Thumbprint(dataLength, hash);
    }

    private PayloadEntryReader readDataEntry(long position) throws IOException {
        PayloadEntryHeader entry = readPayloadEntry();
        return new GlobalPayloadEntryReader(position, entry);
    }

    private PayloadEntryHeader readPayloadEntry() throws IOException {
        int itemId = input.readInt32();
        byte payloadType = input.readInt8();
        PayloadEntryHeader entry;
        switch (payloadType) {
            case FULL: {
                int signature = input.readInt32();
                Preconditions.checkState(signature == ANC1, "expected chunk stream signature 'ANC1'");
                byte version = input.readInt8();
                Preconditions.checkState(version == 8, "unsupported chunk stream version: " + version);
                ImmutableList<SecureKey> chunkStreamKeys = readChunkStreamKeys();
                entry = PayloadEntryHeader.full(itemId, chunkStreamKeys);
                break;
            }
            case PATCH: {
                // payloadHeader is non-null here because readEntry calls header() before reaching
                // this method.
                Preconditions.checkState(payloadHeader.getPayloadType() == PayloadType.PARTIAL, "patch payload entries only supported when payload type = 'Partial'");
                // In a patch entry the thumbprint comes before the chunk stream signature.
                Thumbprint thumbprint = readThumbprint();
                int signature = input.readInt32();
                Preconditions.checkState(signature == ANC1, "expected chunk stream signature 'ANC1'");
                byte version = input.readInt8();
                Preconditions.checkState(version == 8, "unsupported chunk stream version: " + version);
                ImmutableList<SecureKey> chunkStreamKeys = readChunkStreamKeys();
                entry = PayloadEntryHeader.patch(itemId, chunkStreamKeys, thumbprint);
                break;
            }
            case MISSING:
                entry = PayloadEntryHeader.missing(itemId);
                break;
            default:
                throw new InvalidPayloadEntryTypeException(payloadType);
        }
        return entry;
    }

    private ImmutableList<SecureKey> readChunkStreamKeys() throws IOException {
        short keyCount = input.readInt16();
        // A zero or negative count is rejected; a stored count above 32767 also ends up here,
        // because readInt16 returns a signed short.
        if (keyCount <= 0)
            throw new InvalidChunkStreamKeyListCountException(keyCount);

        // The key list takes 28 bytes plus 32 per key, so one key needs 60 bytes; at most 2046
        // keys (65500 bytes) fit in encryptedChunk.
        input.readData(encryptedChunk, 28 + (32 * keyCount));
        return security.decryptKeyList(containerKey, encryptedChunk, keyCount);
    }

    @Override
    public void close() throws IOException {
        input.close();
    }

    /**
     * Binds InlinePayloadEntryReader to the container's shared input, services and buffers.
     */
    private class GlobalPayloadEntryReader extends InlinePayloadEntryReader
    {
        GlobalPayloadEntryReader(long position, PayloadEntryHeader entry) {
            super(position, GlobalPayloadContainerReader.this.input, entry, GlobalPayloadContainerReader.this.security,
                    GlobalPayloadContainerReader.this.encryptedChunk, GlobalPayloadContainerReader.this.compressedChunk,
                    GlobalPayloadContainerReader.this.dataIntegrityService);
        }

        @Override
        public void close() throws IOException {
            // The finally block runs super.close() even when closing the shared input throws.
            try {
                GlobalPayloadContainerReader.this.input.close();
            } finally {
                super.close();
            }
        }
    }
}
