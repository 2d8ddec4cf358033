/*
 * Models the reparse data of an InstantData stub as a header followed by typed sections, each
 * written as an id and a length followed by its content. create builds the version 3 layout with a
 * state section first and an original section second, and the getters rely on that order because
 * they cast by index. toBytes serializes everything into a buffer of the recorded size: the
 * signature is big-endian, the version, section count and section headers are little-endian, and
 * the original section's payload switches to big-endian. Visitors let callers handle each known
 * section and pass unknown ones through.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;

class InstantDataStubInfo {

    // "30 68 63 E6 34 45 A2 4F 9D 4F DD D2 28 18 ED CC"
    static final int REPARSE_TAG = 0x50;
    static final GUID REPARSE_GUID = new GUID(new byte[]{0x30, 0x68, 0x63, (byte) 0xE6, 0x34, 0x45, (byte) 0xA2, 0x4F, (byte) 0x9D, 0x4F, (byte) 0xDD, (byte) 0xD2, 0x28, 0x18, (byte) 0xED, (byte) 0xCC});
    static final long SIGNATURE = 4698753346562562570L;
    static final byte BLOCK_SIZE = 100;
    static final int VERSION_3 = 3;
    static final byte HASH_TYPE = 0x04;
    static final int _32KB = 32768; // 32KB
    static final int MIN_SIZE_IN_BYTES = 12;
    /**
     * The header is the 8-byte signature, the 4-byte version and the 4-byte section count that
     * toBytes writes.
     */
    private static final int HEADER_SIZE_IN_BYTES = 16;
    /**
     * Each section starts with a 4-byte id and a 4-byte length, and neither is counted in the
     * section's own length.
     */
    private static final int SECTION_HEADER_SIZE_IN_BYTES = 8;
    /**
     * Version 3 total: 16 for the header, 8+16 for the state section and 8+66 for the original
     * section, 114 bytes.
     */
    static final int VERSION_3_SIZE_IN_BYTES = HEADER_SIZE_IN_BYTES +
            SECTION_HEADER_SIZE_IN_BYTES + StateSection.STATE_SECTION_SIZE_IN_BYTES +
            SECTION_HEADER_SIZE_IN_BYTES + OriginalSection.ORIGINAL_SECTION_SIZE_IN_BYTES;
    static final int MAX_SIZE_IN_BYTES = 256;

    interface Section {
        int getSectionId();
        int getSectionLength();
        void writeTo(ByteBuffer buffer);
        void accept(SectionVisitor visitor);
    }

    /**
     * accept in each section calls the matching overload, so callers act on the concrete kind
     * without casts.
     */
    interface SectionVisitor {
        void visit(StateSection section);
        void visit(OriginalSection section);
        void visit(UnknownSection section);
    }

    static class StateSection implements Section {

        static final int STATE_SECTION_ID = 1;
        static final int STATE_SECTION_SIZE_IN_BYTES = 16;
        static final int STATE_SECTION_DEFAULT_BLOCK_SIZE = 0;

        private final long hydrationEndOffset;
        private final int blockSize;
        private final int fileAttributes;

        StateSection(long hydrationEndOffset, int blockSize, int fileAttributes) {
            this.hydrationEndOffset = hydrationEndOffset;
            this.blockSize = blockSize;
            this.fileAttributes = fileAttributes;
        }

        @Override
        public int getSectionId() {
            return STATE_SECTION_ID;
        }

        @Override
        public int getSectionLength() {
            return STATE_SECTION_SIZE_IN_BYTES;
        }

        public long getHydrationEndOffset() {
            return hydrationEndOffset;
        }

        public int getBlockSize() {
            return blockSize;
        }

        public int getFileAttributes() {
            return fileAttributes;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            // Written in the buffer's current order, which toBytes leaves little-endian.
            buffer.putInt(getSectionId());
            buffer.putInt(getSectionLength());
            buffer.putLong(hydrationEndOffset);
            buffer.putInt(blockSize);
            buffer.putInt(fileAttributes);
        }

        @Override
        public void accept(SectionVisitor visitor) {
            visitor.visit(this);
        }
    }

    static class OriginalSection implements Section {

        static final int ORIGINAL_SECTION_ID = 2;
        /**
         * The 66 content bytes are hash type 1, hash data 32, block size 1, data length 8, last
         * modified 8 and account id 16, so this length holds only for 32-byte hash data.
         */
        static final int ORIGINAL_SECTION_SIZE_IN_BYTES = 66;

        private final byte hashType;
        private final byte[] hashData;
        private final byte blockSize;
        private final long dataLength;
        private final long lastModified;
        private final UUID accountId;

        OriginalSection(byte hashType, byte[] hashData, byte blockSize, long dataLength, long lastModified, UUID accountId) {
            this.hashType = hashType;
            this.hashData = hashData;
            this.blockSize = blockSize;
            this.dataLength = dataLength;
            this.lastModified = lastModified;
            this.accountId = accountId;
        }

        @Override
        public int getSectionId() {
            return ORIGINAL_SECTION_ID;
        }

        @Override
        public int getSectionLength() {
            return ORIGINAL_SECTION_SIZE_IN_BYTES;
        }
        
        byte getHashType() {
        	return hashType;
        }

        byte getBlockSize() {
            return blockSize;
        }

        public Thumbprint getThumbprint() {
            // Only the low four bits of the hash type are compared and the high four are ignored;
            // e.g. 0x14 passes and 0x05 fails.
            Preconditions.checkState((hashType & 0x0F) == HASH_TYPE,
                    "only compound hash supported, but hash type %s found", hashType);
            Preconditions.checkState(BLOCK_SIZE == blockSize, "unsupported block size (%s)", blockSize);
            // The hash data is read as a compound hash over 32 KB chunks, and the thumbprint pairs
            // it with the original data length.
            Hash hash = Hash.compound(hashData, _32KB);
            return new Thumbprint(dataLength, hash);
        }
        
        public long getLastModified() {
        	return lastModified;
        }
        
        public UUID getAccountId() {
        	return accountId;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            buffer.putInt(getSectionId());
            buffer.putInt(getSectionLength());
            // The payload after the id and length is big-endian, including the UUID as its
            // most-significant then least-significant half; the order is then reset to
            // little-endian so that later section headers are written little-endian.
            buffer.order(ByteOrder.BIG_ENDIAN);
            buffer.put(hashType);
            buffer.put(hashData);
            buffer.put(blockSize);
            buffer.putLong(dataLength);
            buffer.putLong(lastModified);
            buffer.putLong(accountId.getMostSignificantBits());
            buffer.putLong(accountId.getLeastSignificantBits());
            buffer.order(ByteOrder.LITTLE_ENDIAN);
        }

        @Override
        public void accept(SectionVisitor visitor) {
            visitor.visit(this);
        }
    }

    static class UnknownSection implements Section {

        private final int sectionId;
        private final byte[] content;

        /**
         * Keeps a section with an unrecognized id as raw bytes so it can be written back
         * unchanged.
         */
        UnknownSection(int sectionId, byte[] content) {
            this.sectionId = sectionId;
            this.content = content;
        }
        
        public int getSectionId() {
            return sectionId;
        }
        
        public int getSectionLength() {
            return content.length;
        }

        public byte[] getContent() {
            return content;
        }

        @Override
        public void writeTo(ByteBuffer buffer) {
            buffer.putInt(sectionId);
            buffer.putInt(content.length);
            buffer.put(content);
        }

        @Override
        public void accept(SectionVisitor visitor) {
            visitor.visit(this);
        }
    }

    /**
     * Total serialized length; toBytes allocates exactly this many bytes.
     */
    private final int size;
    private final long signature;
    private final int version;
    private final List<Section> sections;

    InstantDataStubInfo(int size, long signature, int version, List<Section> sections) {
        this.size = size;
        this.signature = signature;
        this.version = version;
        this.sections = sections;
    }

    static InstantDataStubInfo create(long signature, int version, byte hashType, byte[] hash, byte blockSize,
                                      long dataLength, long lastModified, UUID accountId, int fileAttributes) {
        // A new stub's state section sets the hydration end offset to the full data length with
        // block size 0, and the size is the fixed 114-byte version 3 size.
        return new InstantDataStubInfo(
                VERSION_3_SIZE_IN_BYTES,
                signature,
                version,
                ImmutableList.of(new StateSection(dataLength, 0, fileAttributes),
                                 new OriginalSection(hashType, hash, blockSize, dataLength, lastModified, accountId)));
    }

    int size() {
        return size;
    }

    long getSignature() {
        return signature;
    }

    int getVersion() {
        return version;
    }

    StateSection getStateSection() {
        // Relies on the state section being at index 0, as create places it; any other list gives
        // a ClassCastException or IndexOutOfBoundsException.
        return (StateSection) sections.get(0);
    }

    OriginalSection getOriginalSection() {
        return (OriginalSection) sections.get(1);
    }

    byte[] toBytes() {
        byte[] bytes = Memory.newByteArray(size);
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.putLong(signature);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(version);
        // The count written is the number of sections, not their total byte length.
        buffer.putInt(sections.size());
        for (Section section : sections)
            section.writeTo(buffer);
        return bytes;
    }
}
