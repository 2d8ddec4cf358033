/*
 * Keys under which platform-specific extra data is stored in an extra map; each value is the same
 * as its constant's name.
 */
package com.jalvelio.disk;

import com.google.common.collect.ImmutableSet;

public class ExtraDataKeys {

    /**
     * Windows-side keys.
     */
    public static final String WIN32_FILE_BASIC_INFO = "WIN32_FILE_BASIC_INFO";
    public static final String WIN32_REPARSE_POINT = "WIN32_REPARSE_POINT";
    public static final String WIN32_REPARSE_ID_MICROSOFT = "WIN32_REPARSE_ID_MICROSOFT";
    public static final String WIN32_REPARSE_ID_OTHER = "WIN32_REPARSE_ID_OTHER";
    public static final String WIN32_HARD_LINK_ID = "WIN32_HARD_LINK_ID";
    public static final String WIN32_SECURITY_DESCRIPTOR = "WIN32_SECURITY_DESCRIPTOR";
    public static final String WIN32_EA_DATA = "WIN32_EA_DATA";
    public static final String WIN32_OBJECT_ID = "WIN32_OBJECT_ID";
    public static final String WIN32_VSS_SHADOW_COPY_ID = "WIN32_VSS_SHADOW_COPY_ID";

    /**
     * Unix and Linux-side keys.
     */
    public static final String UNIX_SECURITY_INFO = "UNIX_SECURITY_INFO";
    public static final String LINUX_ATTR_INFO = "LINUX_ATTR_INFO";
    public static final String LINUX_XATTR_INFO = "LINUX_XATTR_INFO";
    public static final String UNIX_SYMLINK_INFO = "UNIX_SYMLINK_INFO";
    public static final String UNIX_DEVICE_INFO = "UNIX_DEVICE_INFO";
    public static final String UNIX_FIFO_INFO = "UNIX_FIFO_INFO";
    public static final String UNIX_HARDLINK_INFO = "UNIX_HARDLINK_INFO";
    public static final String LINUX_SWAPFILE_INFO = "LINUX_SWAPFILE_INFO";
    
    /**
     * Platform-neutral marker keys.
     */
    public static final String ALTERNATE_DATA_STREAM_MARKER = "ALTERNATE_DATA_STREAM_MARKER";

    public static final String SYMLINK_MARKER = "SYMLINK_MARKER";

    /**
     * Three keys, one Windows and two Unix, grouped into one immutable set that callers can test
     * key membership against.
     */
    public static final ImmutableSet<String> MINIMAL_STUB_INFO = ImmutableSet.of(
        WIN32_FILE_BASIC_INFO, UNIX_SECURITY_INFO, UNIX_SYMLINK_INFO
    );
}
