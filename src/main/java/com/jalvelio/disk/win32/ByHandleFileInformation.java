/*
 * Reads a 52-byte little-endian record by fixed offset. It holds an attribute mask at 0, the
 * creation, last-access and last-write file times at 4, 12 and 20, and a 64-bit file id built from
 * two 32-bit halves at 44.
 */
package com.jalvelio.disk.win32;

import com.talrotro.common.win32.Win32TimeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ByHandleFileInformation {
    public static final int SIZE_IN_BYTES = 52;
    private final ByteBuffer data;

    ByHandleFileInformation(byte[] data) {
        this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    public int getFileAttributes() {
        this.data.position(0);
        return this.data.getInt();
    }

    long getCreationTime() {
        this.data.position(4);
        return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
    }

    long getLastAccessTime() {
        this.data.position(12);
        return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
    }

    long getLastWriteTime() {
        this.data.position(20);
        return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
    }

    public long getFileId() {
        this.data.position(44);
        int fileIndexHigh = this.data.getInt();
        int fileIndexLow = this.data.getInt();
        // Both halves are masked to unsigned before they are combined, so high 0x1 and low
        // 0xFFFFFFFF give 0x1FFFFFFFF rather than a sign-extended -1.
        return ((long)fileIndexHigh & 0xFFFFFFFFL) << 32 | (long)fileIndexLow & 0xFFFFFFFFL;
    }
}
