/*
 * Reads the MBR sector at LBA 0 at construction. On request, it walks the partition table and any
 * chain of extended boot records, returning each raw one-sector table with its byte offset. The
 * walk is depth-first: each table is added before the tables reached through its extended entries.
 * A set of visited LBAs stops loops.
 */
package com.jalvelio.service.fsr.linux.partition;

import com.jalvelio.service.fsr.linux.meta.Disk;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MbrBufferReader {

    private static final Logger LOGGER = LoggerFactory.getLogger(MbrBufferReader.class);

    /**
     * Compared as an unsigned 16-bit value read at byte 510 of sector 0.
     */
    private static final int MBR_MAGIC = 0xAA55;
    private static final int MBR_SIGNATURE_OFFSET = 510;
    /**
     * Entry i starts at 0x1BE + 16*i. Its type byte is at +4, and its 32-bit first LBA is at +8.
     */
    private static final int MBR_PARTITION_ENTRY_OFFSET = 0x1BE;
    private static final int MBR_PARTITION_ENTRY_SIZE = 16;
    private static final int MBR_PARTITION_ENTRY_COUNT = 4;
    private static final int MBR_PARTITION_OSTYPE_OFFSET = 4;
    private static final int MBR_PARTITION_FIRST_LBA_OFFSET = 8;
    // Partition types that denote an extended partition
    private static final int MBR_PARTITION_TYPE_EXTENDED = 0x05;
    private static final int MBR_PARTITION_TYPE_EXTENDED_LBA = 0x0F;
    private static final int MBR_PARTITION_TYPE_LINUX_EXTENDED = 0x85;

    private final DiskReader disk;
    private final ByteBuffer mbrBuffer;

    MbrBufferReader(DiskReader disk) throws IOException {
        this.disk = disk;
        // Only sector 0 is cached. Extended tables are read from the disk during the walk.
        this.mbrBuffer = this.disk.readLogicalSectors(0, 1);
    }

    List<Disk.Data> getPartitionTableData() throws IOException {
        LOGGER.debug("Dumping MBR partition table for disk {}", disk.getDeviceName());
        ArrayList<Disk.Data> result = new ArrayList<>();
        // Starts at LBA 0 with base 0, an empty chain and a new visited set, so each call walks
        // the disk again.
        recursivelyGetPartitionTableData(result, 0L, 0L, Collections.emptyList(), new HashSet<>());

        return result;
    }

    private void recursivelyGetPartitionTableData(List<Disk.Data> result, long epBaseLBA, long startLBA, List<Integer> chain, Set<Long> visited) throws IOException {
        // A table that was already read is skipped, which ends loops where an extended entry
        // points back to an earlier table.
        if (!visited.add(startLBA)) {
            LOGGER.warn("Partition table at LBA {} on disk {} was already read, not following it again",
                    startLBA, disk.getDeviceName());
            return;
        }
        ByteBuffer partitionTable = disk.readLogicalSectors(startLBA, 1);

        long startOffset = startLBA * disk.getLogicalSectorSize();

        // Every table read is emitted, whether or not it holds an extended entry.
        result.add(createPartitionTableData(startOffset, partitionTable));

        for (int partition = 0; partition < MBR_PARTITION_ENTRY_COUNT; partition++) {
            if (isExtendedPartition(partitionTable, partition)) {
                // In the MBR itself the base is 0, so the start is absolute and becomes the base
                // for all nested tables. Inside extended tables the start is relative to that
                // base. For example, MBR entry 2 at LBA 2048 sets base 2048, and an extended entry
                // starting at 4096 in that table is read from LBA 6144.
                long epStartLBA = epBaseLBA + getPartitionStartLBA(partitionTable, partition);
                if (chain.isEmpty()) {
                    epBaseLBA = epStartLBA;
                }
                // The chain lists the 1-based entry numbers along the path, for example [2, 2],
                // which is logged as 2.2.
                List<Integer> epChain = appendPartitionToChain(chain, partition);

                LOGGER.debug("Dumping extended partition table for disk {}, partition {} starting at LBA {}",
                        disk.getDeviceName(), chainToString(epChain), epStartLBA);

                recursivelyGetPartitionTableData(result, epBaseLBA, epStartLBA, epChain, visited);
            }
        }
    }

    private static String chainToString(List<Integer> chain) {
        return chain.stream()
                .map(Object::toString)
                .collect(Collectors.joining("."));
    }

    /**
     * Copies the list before adding, so sibling branches keep separate chains.
     */
    private static List<Integer> appendPartitionToChain(List<Integer> eptChain, int partition) {
        ArrayList<Integer> chain = new ArrayList<>(eptChain);
        chain.add(partition + 1);
        return chain;
    }

    private static boolean isExtendedPartition(ByteBuffer partitionTableBuffer, int partition) {
        int type = getPartitionOsType(partitionTableBuffer, partition);
        return type == MBR_PARTITION_TYPE_EXTENDED || type == MBR_PARTITION_TYPE_EXTENDED_LBA || type == MBR_PARTITION_TYPE_LINUX_EXTENDED;
    }

    private static int getPartitionOsType(ByteBuffer partitionTableBuffer, int partition) {
        partitionTableBuffer.position(MBR_PARTITION_ENTRY_OFFSET + partition * MBR_PARTITION_ENTRY_SIZE + MBR_PARTITION_OSTYPE_OFFSET);
        // Masked so that types such as 0x85 compare as positive ints.
        return partitionTableBuffer.get() & 0xFF;
    }

    private static long getPartitionStartLBA(ByteBuffer partitionTableBuffer, int partition) {
        partitionTableBuffer.position(MBR_PARTITION_ENTRY_OFFSET + partition * MBR_PARTITION_ENTRY_SIZE + MBR_PARTITION_FIRST_LBA_OFFSET);
        // Masked so that start LBAs of 2^31 and above stay positive in the long.
        return partitionTableBuffer.getInt() & 0xFFFFFFFFL;
    }

    private static Disk.Data createPartitionTableData(long startOffset, ByteBuffer partitionTableBuffer) {
        // Rewinds because the other accessors leave the position elsewhere. It copies up to the
        // limit, which is the whole sector read.
        partitionTableBuffer.rewind();
        byte[] raw = new byte[partitionTableBuffer.limit()];
        partitionTableBuffer.get(raw);
        return new Disk.Data(startOffset, raw);
    }

    boolean hasMbr() {
        mbrBuffer.position(MBR_SIGNATURE_OFFSET);
        return (mbrBuffer.getShort() & 0xFFFF) == MBR_MAGIC;
    }

    boolean mbrIsZeroed() {
        // Copies the cached sector and leaves the zero test to Disk.Data.
        return createPartitionTableData(0L, mbrBuffer).isZeroed();
    }
}
