/*
 * Converts between the byte form of a mount table and an immutable list of MountEntry. toList
 * reads a 16-bit entry count, then for each entry its type byte, path string array, UUID and
 * statistics map, plus an erasure section from layout version 11 and a malware section from
 * version 12. toByteArray first totals the exact byte size, allocates that array, then writes the
 * same leading fields with an erasure count of zero and no malware section. The class has only
 * static methods and a private constructor.
 */
package com.jalvelio.layout;

import com.jalvelio.common.Memory;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.channel.ByteBufferDataInput;
import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.channel.DataInput;
import com.jalvelio.common.channel.DataOutput;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.common.treepath.TreePathFactory;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

public class MountTable {
    private MountTable() {
    }

    /**
     * The layoutVersion must be the one the bytes were written with: it decides which optional
     * sections are read, and a mismatch makes later fields be read from the wrong offsets.
     */
    public static ImmutableList<MountEntry> toList(TreePathFactory treePathFactory, byte[] mountTable, int layoutVersion) throws IOException {
        ImmutableList.Builder<MountEntry> builder = ImmutableList.builder();
        try (DataInput dataInput = new ByteBufferDataInput(mountTable)) {
            // Read as a signed short, so a stored value above 32767 comes back negative and the
            // loop then reads no entries.
            short count = dataInput.readInt16();
            for (int i = 0; i < count; i++) {
                // Unknown type bytes stop the whole parse with InvalidMountTypeException.
                MountType type = parseMountType(dataInput.readInt8());
                TreePath path = treePathFactory.create(dataInput.readStringArray());
                UUID indexId = dataInput.readUuid();
                int mapLength = dataInput.readInt32();
                // A repeated key keeps the value read last.
                Map<String, String> mountStatistics = new HashMap<>();
                for (int j = 0; j < mapLength; j++) {
                    String mapKey = dataInput.readString();
                    String mapValue = dataInput.readString();
                    mountStatistics.put(mapKey, mapValue);
                }
                List<DataErasureEntry> dataErasureEntryList = new ArrayList<>();
                int erasureCount = 0;
                // Before version 11 there is no erasure section: the count stays 0 and the list
                // stays empty.
                if (layoutVersion >= 11) {
                    erasureCount = dataInput.readInt32();
                    for (int k = 0; k < erasureCount; k++) {
                        UUID erasureId = dataInput.readUuid();
                        // The adapter feeds RangeList from the same stream, control values as
                        // single bytes and integers as 32-bit values, so the next field starts
                        // right after the range list; each element is wrapped in a non-empty
                        // OptionalInt.
                        RangeList rangeList = RangeList.fromStream(new RangeList.BinaryInput() {
                            @Override
                            public int readControl() throws IOException {
                                return dataInput.readInt8();
                            }

                            @Override
                            public int readInt() throws IOException {
                                return dataInput.readInt32();
                            }
                        }, input -> OptionalInt.of(input.readInt()));
                        dataErasureEntryList.add(new DataErasureEntry(erasureId, rangeList));
                    }
                }
                Map<Integer, MalwareEntry.State> malwareEntries = new HashMap<>();
                // Version 12 adds groups of per-file malware states after the erasure section.
                if (layoutVersion >= 12) {
                    int malwareCount = dataInput.readInt32();
                    for (int m = 0; m < malwareCount; m++) {
                        // This 64-bit value is read only to move past it.
                        dataInput.readInt64();
                        int fileCount = dataInput.readInt32();
                        for (int fc = 0; fc < fileCount; fc++) {
                            int state = dataInput.readInt8();
                            int itemId = dataInput.readInt32();
                            // The byte array is skipped; only the state and item id are kept.
                            dataInput.readLargeByteArray();
                            // A repeated item id across files or groups keeps the last state read.
                            malwareEntries.put(itemId, MalwareEntry.State.byId(state));
                        }
                        // One trailing byte per group is read and dropped.
                        dataInput.readInt8();
                    }
                }
                MountEntry entry = new MountEntry(type, path, indexId, mountStatistics, erasureCount, dataErasureEntryList, malwareEntries);
                builder.add(entry);
            }
        }
        return builder.build();
    }

    /**
     * The array is allocated at the computed size before writing, so every byte counted here must
     * match a byte written below, including the two-byte count and length prefixes that
     * writeStringArray is counted as emitting. Example: one mount with path ["a"] and no
     * statistics gives 2 + 1 + 2 + (2 + 1) + 16 + 4 + 4 = 32 bytes.
     */
    public static byte[] toByteArray(ImmutableList<MountEntry> mounts) throws IOException {
        int size = 2;
        for (MountEntry mount : mounts) {
            size += 1; // type
            size += 2; // path
            for (String element : mount.getPath().toStringArray()) {
                size += 2; // size
                size += element.getBytes(StandardCharsets.UTF_8).length;
            }
            size += 16; // indexId (16 bytes)

            size += 4; // mountStatistics map size
            for (Map.Entry<String, String> statisticEntry : mount.getMountStatistics().entrySet()) {
                size += 2; // key string length size
                size += statisticEntry.getKey().getBytes(StandardCharsets.UTF_8).length;
                size += 2; // value string length size
                size += statisticEntry.getValue().getBytes(StandardCharsets.UTF_8).length;
            }

            size += 4; //erasure count
        }
        byte[] array = Memory.newByteArray(size);
        try (DataOutput dataOutput = new ByteBufferDataOutput(array)) {
            // The cast keeps only the low 16 bits of the list size.
            dataOutput.writeInt16((short) mounts.size());

            for (MountEntry mount : mounts) {
                // These codes must stay the inverse of parseMountType, or written tables will not
                // read back.
                switch (mount.getType()) {
                    case ROOT:
                        dataOutput.writeInt8((byte) 0);
                        break;
                    case RELATIVE:
                        dataOutput.writeInt8((byte) 1);
                        break;
                    case META:
                        dataOutput.writeInt8((byte) 2);
                        break;
                    default:
                        throw new IllegalStateException("unknown mount type: " + mount.getType());
                }
                dataOutput.writeStringArray(mount.getPath().toStringArray());
                dataOutput.writeUuid(mount.getIndexId());
                // map size
                Map<String, String> mountStatistics = mount.getMountStatistics();
                dataOutput.writeInt32(mountStatistics.size());
                for (Map.Entry<String, String> statisticEntry : mountStatistics.entrySet()) {
                    byte[] key = statisticEntry.getKey().getBytes(StandardCharsets.UTF_8);
                    // The length prefix is a signed 16-bit value, so longer UTF-8 keys or values
                    // raise IllegalStateException here instead of being truncated by the cast.
                    Preconditions.checkState(key.length <= Short.MAX_VALUE, "Invalid statistic key length");
                    dataOutput.writeInt16((short) key.length);
                    dataOutput.writeData(key);
                    byte[] value = statisticEntry.getValue().getBytes(StandardCharsets.UTF_8);
                    Preconditions.checkState(value.length <= Short.MAX_VALUE, "Invalid statistic value length");
                    dataOutput.writeInt16((short) value.length);
                    dataOutput.writeData(value);
                }
                // erasure count
                dataOutput.writeInt32(0);
            }
            // Each entry ends with a zero erasure count and no malware section, so reading the
            // result with layoutVersion 11 gives every entry an empty erasure list.
            return array;
        }
    }

    /**
     * Maps stored bytes 0, 1 and 2 to ROOT, RELATIVE and META.
     */
    private static MountType parseMountType(byte type) throws InvalidMountTypeException {
        switch (type) {
            case 0:
                return MountType.ROOT;
            case 1:
                return MountType.RELATIVE;
            case 2:
                return MountType.META;
            default:
                throw new InvalidMountTypeException(type);
        }
    }
}
