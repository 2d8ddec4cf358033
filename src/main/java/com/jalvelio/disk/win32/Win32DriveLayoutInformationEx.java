/*
 * JNA mapping of the native drive-layout structure. It holds a partition style, a reported
 * partition count, a union with either MBR or GPT disk details, and a trailing array of partition
 * entries. The caller fixes the array length up front. read fills the fields and then types and
 * reads the union member that matches the style, and hasExtendedPartitions scans only the entries
 * that were filled.
 */
package com.jalvelio.disk.win32;

import com.google.common.base.Preconditions;
import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

@SuppressFBWarnings(value = {
                "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",
                "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",
                "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD"})
public class Win32DriveLayoutInformationEx extends Structure {
    public int partitionStyle;
    public WinDef.DWORD partitionCount;
    public UnionOfMbrAndGpt unionOfMbrAndGpt;
    public Win32PartitionInfoEx[] partitionEntries;

    public static class DriveInfoGpt extends Structure {

        /**
         * The field order must follow the native layout, because JNA places fields in memory in
         * the order getFieldOrder returns.
         */
        static final List<String> FIELDS = createFieldsOrder("diskId", "startingUsableOffset", "usableLength", "maxPartitionCount");

        public Guid.GUID diskId;
        public WinNT.LARGE_INTEGER startingUsableOffset;
        public WinNT.LARGE_INTEGER usableLength;
        public WinDef.ULONG maxPartitionCount;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    public static class DriveInfoMbr extends Structure {

        static final List<String> FIELDS = createFieldsOrder("signature");

        public WinDef.ULONG signature;

        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }
    }

    public static class UnionOfMbrAndGpt extends Union {
        public DriveInfoMbr mbr;
        public DriveInfoGpt gpt;
    }

    // JNA sizes the structure from this array length, so entryCount must be at least the number of
    // partitions the native call will report.
    public Win32DriveLayoutInformationEx(int entryCount) {
        this.partitionEntries = new Win32PartitionInfoEx[entryCount];
    }

    boolean hasExtendedPartitions() {

        final int numberOfParitionsUsed = partitionCount.intValue();

        // A reported count larger than the allocated entries fails here with IllegalStateException
        // rather than with an index error in the loop.
        Preconditions.checkState(numberOfParitionsUsed <= partitionEntries.length);

        for (int i = 0; i < numberOfParitionsUsed; i++) {
            if (partitionEntries[i].isExtended()) {
                return true;
            }
        }

        return false;
    }

    private static final List<String> FIELDS = createFieldsOrder("partitionStyle", "partitionCount", "unionOfMbrAndGpt",
            "partitionEntries");

    @Override
    protected List<String> getFieldOrder() {
        return FIELDS;
    }

    @Override
    public void read() {
        // The union's active member is unknown until partitionStyle has been read, so the union is
        // typed and read in a second step.
        super.read();

        switch (partitionStyle) {
            case 0: // MBR
                unionOfMbrAndGpt.setType(DriveInfoMbr.class);
                break;

            case 1: // GPT
                unionOfMbrAndGpt.setType(DriveInfoGpt.class);
                break;

            default: // RAW
                return;
        }

        unionOfMbrAndGpt.read();
    }
}
