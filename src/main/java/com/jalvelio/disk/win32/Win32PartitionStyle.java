package com.jalvelio.disk.win32;

/**
 * Values of the Windows PARTITION_STYLE enumeration.
 *
 */
final class Win32PartitionStyle {

    /**
     * The partition information is in MBR format.
     */
    static final int MBR = 0x00;

    /**
     * The partition information is in GPT format.
     */
    static final int GPT = 0x01;
}
