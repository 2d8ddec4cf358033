/*
 * Reads the primary GPT header sector at LBA 1 once, at construction. From it, and from the backup
 * header it points to, it extracts the raw header bytes and the raw partition entry array, each
 * tagged with its byte offset on the disk. The header buffer is shared, and every accessor moves
 * its position. Each accessor therefore seeks to an absolute offset before reading. hasGpt only
 * reports whether the signature matched, and the other accessors do not check it.
 */
package com.jalvelio.service.fsr.linux.partition;

import com.jalvelio.service.fsr.linux.meta.Disk;

import java.io.IOException;
import java.nio.ByteBuffer;

class GptBufferReader {

    /**
     * Compared with the first eight bytes of the header sector read as one long. The result is
     * computed once, in the constructor.
     */
    public static final long GPT_MAGIC = 0x5452415020494645L;
    /**
     * Byte offsets within a GPT header: the header size (4 bytes), the backup header's LBA (8
     * bytes), and the entry array's LBA, followed by the entry count and entry size (4 bytes
     * each).
     */
    public static final int GPT_HEADER_SIZE_OFFSET = 12;
    public static final int GPT_ALTERNATE_LBA_OFFSET = 32;
    public static final int GPT_PARTITION_ENTRY_LBA_OFFSET = 72;
    public static final int GPT_HEADER_LBA = 1;

    private final DiskReader disk;

    private final ByteBuffer gptHeaderBuffer;

    private final boolean hasGptResult;

    /**
     * Checks every byte of the header sector, not just the signature, and leaves the buffer
     * position at the end.
     */
    public boolean gptIsZeroed() {
        gptHeaderBuffer.rewind();
        byte[] data = new byte[gptHeaderBuffer.remaining()];
        gptHeaderBuffer.get(data);
        for (byte byteValue : data) {
            if (byteValue != 0)
                return false;
        }
        return true;
    }

    /**
     * An inner class, so it reuses the outer disk reader and the primary header buffer.
     * Constructing it performs one disk read.
     */
    class AlternateBufferReader {

        private final ByteBuffer gptAlternateHeaderBuffer;
        private final long alternateLBA;

        AlternateBufferReader() throws IOException {
            // The backup header's LBA is read from the primary header, and this moves the shared
            // buffer's position.
            gptHeaderBuffer.position(GPT_ALTERNATE_LBA_OFFSET);
            alternateLBA = gptHeaderBuffer.getLong();
            gptAlternateHeaderBuffer = disk.readLogicalSectors(alternateLBA, 1);
        }

        Disk.Data getGptHeader() {
            gptAlternateHeaderBuffer.position(GPT_HEADER_SIZE_OFFSET);
            return getGptHeaderAtOffsetFromBuffer(alternateLBA, gptAlternateHeaderBuffer);
        }

        /**
         * Uses the entry LBA, entry count and entry size stored in the backup header, which may
         * differ from the primary's.
         */
        public Disk.Data getGptPartitionEntries() throws IOException {
            return getGptPartitionEntriesFromBuffer(gptAlternateHeaderBuffer);
        }
    }

    boolean hasGpt() {
        return hasGptResult;
    }

    AlternateBufferReader getAlternateBufferReader() throws IOException {
        return new AlternateBufferReader();
    }

    /**
     * Reads one sector at LBA 1. A disk without a GPT still yields a buffer, and hasGptResult is
     * simply false.
     */
    GptBufferReader(DiskReader disk) throws IOException {
        this.disk = disk;
        gptHeaderBuffer = disk.readLogicalSectors(GPT_HEADER_LBA, 1);

        hasGptResult = gptHeaderBuffer.getLong() == GPT_MAGIC;
    }

    Disk.Data getGptHeader() {
        gptHeaderBuffer.position(GPT_HEADER_SIZE_OFFSET);
        return getGptHeaderAtOffsetFromBuffer(GPT_HEADER_LBA, gptHeaderBuffer);
    }

    private Disk.Data getGptHeaderAtOffsetFromBuffer(long gptLbaOffset, ByteBuffer gptInputHeaderBuffer) {
        // The caller must already have positioned the buffer at the size field. The bound is the
        // buffer's limit, so with a one-sector read of 512 bytes a size of 600 is rejected.
        int headerSize = gptInputHeaderBuffer.getInt();
        if (headerSize < 0 || headerSize > gptInputHeaderBuffer.limit()) {
            throw new IllegalStateException("Invalid GPT header size " + headerSize + " on disk " + disk.getDeviceName());
        }
        byte[] header = new byte[headerSize];
        // Copies from byte 0, so the result holds the whole header including the signature.
        gptInputHeaderBuffer.rewind();
        gptInputHeaderBuffer.get(header);
        // The offset is in bytes: with 512-byte sectors, the primary header at LBA 1 gets offset
        // 512.
        return new Disk.Data(disk.getLogicalSectorSize() * gptLbaOffset, header);
    }

    Disk.Data getGptPartitionEntries() throws IOException {
        return getGptPartitionEntriesFromBuffer(gptHeaderBuffer);
    }

    Disk.Data getGptPartitionEntriesFromBuffer(ByteBuffer gptEntryBuffer) throws IOException {
        gptEntryBuffer.position(GPT_PARTITION_ENTRY_LBA_OFFSET);
        long partitionEntryLBA = gptEntryBuffer.getLong();
        int numberOfPartitionEntries = gptEntryBuffer.getInt();
        int sizeOfPartitionEntry = gptEntryBuffer.getInt();
        // Negative values are rejected before multiplying, and an overflowing product also becomes
        // an IOException.
        if (numberOfPartitionEntries < 0 || sizeOfPartitionEntry < 0) {
            throw new IOException("Invalid GPT partition entry layout on disk " + disk.getDeviceName());
        }
        int partitionEntriesSize;
        try {
            partitionEntriesSize = Math.multiplyExact(numberOfPartitionEntries, sizeOfPartitionEntry);
        } catch (ArithmeticException e) {
            throw new IOException("Invalid GPT partition entry layout on disk " + disk.getDeviceName(), e);
        }
        // Rounds up to whole sectors. 128 entries of 128 bytes make 16384 bytes, exactly 32
        // sectors of 512. 130 entries make 16640 bytes, which needs 33 sectors.
        int partitionEntriesSectors = (partitionEntriesSize / disk.getLogicalSectorSize()) + ((partitionEntriesSize % disk.getLogicalSectorSize() == 0) ? 0 : 1);
        ByteBuffer partitionEntriesBuffer = disk.readLogicalSectors(partitionEntryLBA, partitionEntriesSectors);
        // Keeps only the exact entry bytes and drops the padding at the end of the last sector.
        byte[] partitionEntries = new byte[partitionEntriesSize];
        partitionEntriesBuffer.get(partitionEntries);
        return new Disk.Data(disk.getLogicalSectorSize() * partitionEntryLBA, partitionEntries);
    }
}
