/*
 * Maps the Windows PARTITION_INFORMATION_EX layout onto native memory through JNA, so one
 * partition entry from the disk API can be read field by field. read() fills the fixed header
 * fields first and then uses partitionStyle to decide which member of the MBR/GPT union to decode.
 * For any other style the union is left unread. isExtended() depends on that order.
 */
package com.jalvelio.disk.win32;

import com.sun.jna.Structure;
import com.sun.jna.Union;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;

/**
 * Java equivalent of the PARTITION_INFORMATION_EX C struct. Contains information
 * about how a single partition is laid out within a drive.
 *
 */
@SuppressWarnings({"PMD.AbstractClassWithoutAbstractMethod",
        "PMD.TooManyMethods", "PMD.MethodArgumentCouldBeFinal",
        "PMD.LocalVariableCouldBeFinal", "PMD.MethodNamingConventions"})
@SuppressFBWarnings({"NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",
        "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD",
        "UUF_UNUSED_PUBLIC_OR_PROTECTED_FIELD"})
public class Win32PartitionInfoEx extends Structure {

    // @format:off

    public int partitionStyle;  // Really a PARTITION_STYLE enum value.
    public WinNT.LARGE_INTEGER startingOffset;
    public WinNT.LARGE_INTEGER partitionLength;
    public WinDef.DWORD partitionNumber;
    public WinDef.BOOL rewritePartition;
    // Holds either the MBR or the GPT details in the same native bytes; partitionStyle decides
    // which of the two is valid.
    public UnionOfMbrAndGpt unionOfMbrAndGpt;

    public static class PartitionInfoMbr extends Structure {

        /**
         * JNA lays out members in this order, so it must follow the C declaration of the MBR
         * partition information.
         */
        static final List<String> FIELDS = createFieldsOrder(
                "partitionType",
                "bootIndicator",
                "recognizedPartition",
                "hiddenSectors"
                );

        public static final class PartitionType {
            static final byte CHS_ADDRESSED_EXTENDED = 0x05;
            static final byte LBA_ADDRESSED_EXTENDED = 0x0F;
        }

        public WinDef.BYTE partitionType;
        public WinDef.BOOL bootIndicator;
        public WinDef.BOOL recognizedPartition;
        public WinDef.DWORD hiddenSectors;

        @SuppressWarnings("PMD.AccessorClassGeneration")
        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }

        /**
         * True only when the raw type byte equals one of the two extended-partition codes declared
         * in PartitionType.
         */
        boolean isExtended() {
            byte realPartitionType = partitionType.byteValue();
            return realPartitionType == PartitionType.CHS_ADDRESSED_EXTENDED
                    || realPartitionType == PartitionType.LBA_ADDRESSED_EXTENDED;
        }

    }

    public static class PartitionInfoGpt extends Structure {

        public static final List<String> FIELDS = createFieldsOrder(
                "partitionType",
                "partitionId",
                "attributes",
                "name"
                );

        public Guid.GUID partitionType;
        public Guid.GUID partitionId;
        public long attributes;  // really ULONG64.
        /**
         * Pre-sized to 36 because JNA takes the native size of a char array from its length, so a
         * different length would shift the struct layout.
         */
        public char [] name = new char [36];  // WCHAR PartitionName[36].

        @SuppressWarnings("PMD.AccessorClassGeneration")
        @Override
        protected List<String> getFieldOrder() {
            return FIELDS;
        }

    }

    // JNA sizes a Union to its largest member, and setType picks the member that a read fills.
    public static class UnionOfMbrAndGpt extends Union {
        public PartitionInfoMbr mbr;
        public PartitionInfoGpt gpt;
    }

    // @format:on

    // Note, when creating a list of fields, you must use this order.
    private static final List<String> FIELDS = createFieldsOrder("partitionStyle",
            "startingOffset", "partitionLength", "partitionNumber", "rewritePartition",
            "unionOfMbrAndGpt");

    @Override
    protected List<String> getFieldOrder() {
        return FIELDS;
    }

    @SuppressWarnings("PMD.AccessorClassGeneration")
    @Override
    public void read() {
        // Loads partitionStyle and the other plain fields from native memory before the switch
        // inspects it.
        super.read();
        switch (partitionStyle) {
            case Win32PartitionStyle.MBR:
                unionOfMbrAndGpt.setType(PartitionInfoMbr.class);
                break;
            case Win32PartitionStyle.GPT:
                unionOfMbrAndGpt.setType(PartitionInfoGpt.class);
                break;
            default:
                // Unknown partition style. Return without reading any value.
                return;
        }
        unionOfMbrAndGpt.read();
    }

    boolean isExtended() {
        // The style is checked first, so for GPT or unknown styles the MBR member is never
        // dereferenced; read() must run first so that mbr holds decoded data.
        return partitionStyle == Win32PartitionStyle.MBR && unionOfMbrAndGpt.mbr.isExtended();
    }

}
