/*
 * Wraps one 32-bit reparse tag and answers which kind it is: isMicrosoft tests only the high bit,
 * while the single-kind queries compare the whole value with one constant. It also supplies the
 * default matcher list built from four of these constants. Equality and hash code use the raw
 * value alone.
 */
package com.jalvelio.disk.win32;

import java.util.Arrays;
import java.util.List;

/**
 * Utility wrapping a raw {@code ReparseTag} value with constants for known tags.
 *
 */
class ReparseTag {
    /**
     * Wraps a raw reparse tag value. Matching is by equality, so a tag counts as a kind only when
     * it equals that kind's value.
     */
    private static final int IO_REPARSE_TAG_RESERVED_ZERO = 0;
    private static final int IO_REPARSE_TAG_RESERVED_ONE = 1;
    private static final int IO_REPARSE_TAG_RESERVED_TWO = 2;
    private static final int IO_REPARSE_TAG_MICROSOFT = 0x80000000;
    private static final int IO_REPARSE_TAG_DRIVER_EXTENDER = 0x80000005;
    private static final int IO_REPARSE_TAG_HSM2 = 0x80000006;
    private static final int IO_REPARSE_TAG_SIS = 0x80000007;
    private static final int IO_REPARSE_TAG_WIM = 0x80000008;
    private static final int IO_REPARSE_TAG_CSV = 0x80000009;
    private static final int IO_REPARSE_TAG_DFSR = 0x80000012;
    private static final int IO_REPARSE_TAG_DEDUP = 0x80000013;
    private static final int IO_REPARSE_TAG_NFS = 0x80000014;
    private static final int IO_REPARSE_TAG_FILE_PLACEHOLDER = 0x80000015;
    private static final int IO_REPARSE_TAG_DFM = 0x80000016;
    private static final int IO_REPARSE_TAG_WOF = 0x80000017;
    private static final int IO_REPARSE_TAG_WCI = 0x80000018;
    private static final int IO_REPARSE_TAG_GLOBAL_REPARSE = 0x80000019;
    private static final int IO_REPARSE_TAG_DFS = 0x8000000A;
    private static final int IO_REPARSE_TAG_FILTER_MANAGER = 0x8000000B;
    private static final int IO_REPARSE_TAG_APP_EXEC_LINK = 0x8000001B;

    private static final int IO_REPARSE_TAG_CLOUD = 0x9000001A;

    // GVFS Git Virtual File System
    private static final int IO_REPARSE_TAG_GVFS = 0x9000001C;

    private static final int IO_REPARSE_TAG_MOUNT_POINT = 0xA0000003;
    private static final int IO_REPARSE_TAG_IIS_CACHE = 0xA0000010;
    private static final int IO_REPARSE_TAG_SYMLINK = 0xA000000C;
    private static final int IO_REPARSE_TAG_LX_SYMLINK = 0xA000001D;
    private static final int IO_REPARSE_TAG_HSM = 0xC0000004;
    private static final int IO_REPARSE_TAG_APPXSTREAM = 0xC0000014;

    /**
     * Raw tag as a signed int; tags with the high bit set, such as 0xA000000C, are negative here.
     */
    private final int value;

    ReparseTag(int value) {
        this.value = value;
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers can replace entries but not add or remove
     * any; the order is mount point, symlink, app exec link, WCI.
     */
    static List<BackupReparseDataSupport.ReparseIdMatcher> getDefaultMicrosoftReparseDataMatchers() {
        return Arrays.asList(
                BackupReparseDataSupport.ReparseIdMatcher.withTag(ReparseTag.IO_REPARSE_TAG_MOUNT_POINT),
                BackupReparseDataSupport.ReparseIdMatcher.withTag(ReparseTag.IO_REPARSE_TAG_SYMLINK),
                BackupReparseDataSupport.ReparseIdMatcher.withTag(ReparseTag.IO_REPARSE_TAG_APP_EXEC_LINK),
                BackupReparseDataSupport.ReparseIdMatcher.withTag(ReparseTag.IO_REPARSE_TAG_WCI)
        );
    }

    int getValue() {
        return value;
    }

    /**
     * True when value equals tag.
     */
    private boolean isSet(int tag) {
        return value == tag;
    }

    /**
     * Any one of the DFS, symlink or mount-point tags, on a Microsoft tag.
     */
    boolean isLink() {
        // Example: 0xA0000003 passes the high-bit test and the mount-point check, so it is a link;
        // 0x80000017 passes only the high-bit test, so it is not.
        return isMicrosoft() && (isDfsLink() || isSymbolicLink() || isMountPoint());
    }

    boolean isMicrosoft() {
        // Bit test, not equality: 0xA000000C & 0x80000000 is nonzero, so a symlink tag counts,
        // while a reserved tag such as 1 does not.
        return (value & IO_REPARSE_TAG_MICROSOFT) != 0;
    }

    /**
     * True only for the value 0xA0000003.
     */
    boolean isMountPoint() {
        return isSet(IO_REPARSE_TAG_MOUNT_POINT);
    }

    boolean isSymbolicLink() {
        return isSet(IO_REPARSE_TAG_SYMLINK);
    }

    /**
     * Same test as isDistributedFileSystem; both compare with the DFS constant 0x8000000A.
     */
    boolean isDfsLink() {
        return isSet(IO_REPARSE_TAG_DFS);
    }

    boolean isNetworkFileSystem() {
        return isSet(IO_REPARSE_TAG_NFS);
    }

    boolean isDistributedFileSystem() {
        return isSet(IO_REPARSE_TAG_DFS);
    }

    boolean isDistributedFileSystemReplication() {
        return isSet(IO_REPARSE_TAG_DFSR);
    }

    boolean isDeduplicated() {
        return isSet(IO_REPARSE_TAG_DEDUP);
    }

    boolean isSingleInstanceStorage() {
        return isSet(IO_REPARSE_TAG_SIS);
    }

    boolean isHierarchicalStorageManager() {
        return isSet(IO_REPARSE_TAG_HSM);
    }

    /**
     * Distinct from isHierarchicalStorageManager: this one matches 0x80000006, that one
     * 0xC0000004.
     */
    boolean isHierarchicalStorageManager2() {
        return isSet(IO_REPARSE_TAG_HSM2);
    }

    @Override
    public String toString() {
        // Multi-line text with the value in hex; the flags are recomputed on each call.
        return "ReparseTag{\n" +
                "   value=" + Integer.toHexString(value) + '\n' +
                "   isMicrosoft=" + isMicrosoft() + '\n' +
                "   isMountPoint=" + isMountPoint() + '\n' +
                "   isSymbolicLink=" + isSymbolicLink() + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing classes rather than using instanceof keeps a subclass instance from equaling a
        // plain ReparseTag with the same value.
        if (o == null || getClass() != o.getClass()) return false;
        ReparseTag that = (ReparseTag) o;
        return value == that.value;
    }

    @Override
    public int hashCode() {
        // Returning the raw value keeps hashCode consistent with equals, which compares only
        // value.
        return value;
    }
}
