/*
 * Writes a payload container in a fixed order: writeHeader stores the header with version 8 and
 * records where entries begin, entry methods append typed records that each open with a one-byte
 * marker, and writeEndOfEntries writes marker 2 and flushes before close. The State field enforces
 * that order for header, payload entries, end marker and close. The header type (A5PI, A5PD or
 * A5PC) decides which entry kinds are accepted. Reference and padding entries are fixed 20-byte
 * slots addressed by item id, and thumbprints are sealed with GCM under the container key. Payload
 * bodies go through PayloadEntryWriter instances that share one chunk output.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.Memory;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.hash.HashType;
import com.jalvelio.datapack.channel.DataIntegrityService;
import com.jalvelio.datapack.compression.ChunkCompression;
import com.jalvelio.security.EncryptionService;
import com.jalvelio.security.SecureKey;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

import javax.crypto.NoSuchPaddingException;

public class PayloadWriter implements SmokeSignalWriter, Closeable {
    private static final byte[] EMPTY = new byte[0];

    /**
     * Format version passed to PayloadHeader.persisted, so the written header carries it.
     */
    private static final int VERSION = 8;
    private final EncryptionService encryption;
    private final SecureKey containerKey;

    private final SnapshotDataOutput output;
    /**
     * Scratch array for the 18 data bytes of a reference entry: a 2-byte container id and two
     * 8-byte values; reused on every call.
     */
    private final byte[] referenceEntryData;
    /**
     * GCM nonce and tag scratch arrays, overwritten for each thumbprint and then copied into that
     * thumbprint's output array.
     */
    private final byte[] iv = new byte[12];
    private final byte[] tag = new byte[16];
    /**
     * Built once in the constructor and shared by every PayloadEntryWriter this writer creates.
     */
    private final DataPackChunkOutput chunkOutput;

    private PayloadHeader header;
    /**
     * Output position just after the header; reference slot N starts at contentOffset + 20 * N.
     */
    private long contentOffset;

    /**
     * Lifecycle stages; header, payload-entry, end and close methods check them, so calls out of
     * order fail.
     */
    private enum State {
        EXPECT_HEADER,
        EXPECT_ENTRIES,
        EXPECT_CLOSE,
        DONE
    }

    private State state = State.EXPECT_HEADER;

    public PayloadWriter(SecureKey containerKey,
                         EncryptionService encryption,
                         ChunkCompression compression,
                         SnapshotDataOutput output)
            throws NoSuchPaddingException, NoSuchAlgorithmException {
        Preconditions.checkNotNull(containerKey, "containerKey");
        Preconditions.checkNotNull(encryption, "encryption");
        Preconditions.checkNotNull(output, "output");
        this.encryption = encryption;
        this.containerKey = containerKey;
        this.output = output;
        this.referenceEntryData = new byte[18];
        this.chunkOutput = new DataPackChunkOutput(new DataIntegrityService(), encryption, containerKey, output, compression, 65536);
    }

    public void writeHeader(PayloadHeader header) throws IOException {
        Preconditions.checkState(state == State.EXPECT_HEADER, "%s expected, but state was %s", State.EXPECT_HEADER, state);
        // The persisted header is kept for later type and container id checks, so entry methods
        // need this call to have run first.
        this.header = header.persisted(VERSION);
        this.header.write(output);
        this.contentOffset = output.position();
        state = State.EXPECT_ENTRIES;
    }

    public void writeReferenceEntry(int itemId, PayloadEntryReference reference) throws IOException {
        Preconditions.checkNotNull(reference, "reference");
        Preconditions.checkState(header.getType() == ContainerType.A5PI, "reference entry only supported in A5PI");
        Preconditions.checkState(reference.getContainerId() != -1, "invalid container id not allowed");

        // Example: contentOffset 100 and itemId 3 give a slot at 160; if the output is at 100,
        // three padding entries fill 100 to 159 first. The long multiplier keeps large item ids
        // from overflowing int.
        long itemOffset = itemId * 20L + contentOffset; // every reference or padding entry takes 20 bytes
        while (output.position() < itemOffset) {
            writePaddingEntry();
        }
        // Fails when the output is already past the slot, for example when item ids arrive out of
        // increasing order or another entry was written in between.
        Preconditions.checkState(output.position() == itemOffset,
                "output position (%s) does not match requested item offset (%s)",
                output.position(), itemOffset
        );

        // Marker 1, 18 data bytes and a one-byte checksum make 20 bytes, the same size as a
        // padding slot.
        output.writeInt8((byte) 1);
        // The data bytes are built in the scratch array first so the same bytes are both written
        // and checksummed.
        ByteBufferDataOutput entryOutput = new ByteBufferDataOutput(referenceEntryData);
        entryOutput.writeInt16(reference.getContainerId());
        entryOutput.writeInt64(reference.getOffset());
        entryOutput.writeInt64(reference.getChunkStreamLength());

        output.writeData(referenceEntryData);

        CRC32 crc32 = new CRC32();
        crc32.update(referenceEntryData);

        // Only the low 8 bits of the CRC32 over the 18 data bytes are stored.
        output.writeInt8((byte) (crc32.getValue() & 0xffL));
    }

    public void writePaddingEntry() throws IOException {
        Preconditions.checkState(header.getType() == ContainerType.A5PI, "padding entry only supported in A5PI");
        // Marker 4 followed by 19 zero bytes (2 + 8 + 8 + 1), so padding keeps the 20-byte slot
        // alignment that writeReferenceEntry relies on.
        output.writeInt8((byte) 4);
        output.writeInt16((short) 0);
        output.writeInt64(0);
        output.writeInt64(0);
        output.writeInt8((byte) 0);
    }

    @Override
    public void writeHeartbeatEntry() throws IOException {
        Preconditions.checkState(header.getType() == ContainerType.A5PD, "heartbeat entry only supported in A5PD");
        // Marker 3 alone; a heartbeat carries no data.
        output.writeInt8((byte) 3);
    }

    /**
     * Builds a 70-byte record: a 29-byte prefix of the length byte 41, a 12-byte IV and a 16-byte
     * tag, then 41 encrypted bytes holding the 8-byte size, one hash type byte and the hash data.
     * Those counts leave 32 bytes for hash data; a longer hash makes the ByteBuffer put throw
     * BufferOverflowException. The prefix is written only after encrypting in place, because the
     * tag exists only then.
     */
    private byte[] encryptThumbprint(Thumbprint thumbprint) throws IOException {
        // Create and initialize metadata array for thumbprint
        int headerSize = 29;
        byte thumbprintLength = 41;
        byte[] encrypted = Memory.newByteArray(headerSize + thumbprintLength);

        ByteBuffer buffer = ByteBuffer.wrap(encrypted, headerSize, thumbprintLength);
        buffer.putLong(thumbprint.getSize());
        buffer.put(thumbprint.getHash().getTypeByte());
        buffer.put(thumbprint.getHash().getData());

        // A fresh IV is drawn for each thumbprint before encrypting, since GCM must not reuse an
        // IV under the same key.
        encryption.nextIvGCM(iv);
        encryption.encryptGCM(containerKey, iv, tag, encrypted, headerSize, thumbprintLength, encrypted, headerSize);
        ByteBufferDataOutput dataOutput = new ByteBufferDataOutput(encrypted);
        dataOutput.writeInt8(thumbprintLength);
        dataOutput.writeData(iv);
        dataOutput.writeData(tag);

        return encrypted;
    }

    public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException {
        Preconditions.checkState(header.getType() == ContainerType.A5PD, "thumbprint entry only supported in A5PD");
        // Marker 5, then the 70-byte sealed record.
        output.writeInt8((byte) 5);
        output.writeData(encryptThumbprint(thumbprint));
    }

    public PayloadEntryWriter startFullPayloadEntry(int itemId) {
        Preconditions.checkState(header.getType() != ContainerType.A5PI, "full entry not supported in A5PI");
        Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state was %s", State.EXPECT_ENTRIES, state);
        // Full entries carry no sensitive info, so an empty array is passed.
        return createPayloadEntryWriter((byte) 0, itemId, EMPTY);
    }

    public PayloadEntryWriter startPatchPayloadEntry(int itemId, Thumbprint thumbprint) throws IOException {
        Preconditions.checkState(header.getType() != ContainerType.A5PI, "patch entry not supported in A5PI");
        Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state was %s", State.EXPECT_ENTRIES, state);
        // Patch entries need a COMPOUND hash; the sealed thumbprint is handed to the entry writer.
        Preconditions.checkArgument(thumbprint.getHash().getType() == HashType.COMPOUND, "Thumbprint hash type must be COMPOUND");
        return createPayloadEntryWriter((byte) 1, itemId, encryptThumbprint(thumbprint));
    }

    private PayloadEntryWriter createPayloadEntryWriter(byte type, int itemId, byte[] sensitiveInfo) {
        // Captured before any byte of the entry is written, so the writer knows where its entry
        // starts.
        long position = output.position();
        // Only A5PC headers give entries their own container id; other types use -1, the value
        // writeReferenceEntry rejects.
        short containerId = header.getType() == ContainerType.A5PC ? header.getContainerId() : (short) -1;
        return new PayloadEntryWriter(containerId, type, itemId, sensitiveInfo, position, output, chunkOutput);
    }

    public void writeEndOfEntries() throws IOException {
        Preconditions.checkState(state == State.EXPECT_ENTRIES, "%s expected, but state was %s", State.EXPECT_ENTRIES, state);
        // Marker 2 ends the entry list; the flush pushes buffered bytes out before close.
        output.writeInt8((byte) 2);
        state = State.EXPECT_CLOSE;
        output.flush();
    }

    @Override
    public void close() throws IOException {
        // A close after DONE does nothing.
        if (state == State.DONE) {
            return;
        }
        try {
            // The output is closed before the state check, so it is released even when the writer
            // is closed early; the early close is then reported as GeneralPayloadFormatException.
            output.close();
            if (state != State.EXPECT_CLOSE) {
                throw new GeneralPayloadFormatException(String.format("%s expected, but state was %s", State.EXPECT_CLOSE, state));
            }
        } finally {
            // Set in finally, so a failed close is not attempted again.
            state = State.DONE;
        }
    }

    @Override
    public void writeProgressEntry(long currentProcessedPosition, int currentProcessedFileCount, long totalProcessSize, int totalProcessItemCount) throws IOException {
        Preconditions.checkState(header.getType() == ContainerType.A5PD, "Stats entry only supported in A5PD");
        // Marker 8, then 24 bytes: position and total size as 8-byte values, the two counts as
        // 4-byte values.
        output.writeInt8((byte) 8);
        output.writeInt64(currentProcessedPosition);
        output.writeInt32(currentProcessedFileCount);
        output.writeInt64(totalProcessSize);
        output.writeInt32(totalProcessItemCount);
    }

}
