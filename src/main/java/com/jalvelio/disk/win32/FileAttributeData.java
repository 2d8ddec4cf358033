/*
 * Reads a 36-byte little-endian record: attributes at 0, three file times at 4, 12 and 20, then
 * the size halves, high first, at 28.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.talrotro.common.win32.Win32TimeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileAttributeData {
    static final int SIZEOF_WIN32_FILE_ATTRIBUTE_DATA = 36;
    protected final ByteBuffer data;

    FileAttributeData(byte[] data) {
        this.data = ByteBuffer.wrap(data);
        this.data.order(ByteOrder.LITTLE_ENDIAN);
    }

    int getFileAttributes() {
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

    long getFileSize() {
        this.data.position(28);
        int fileSizeHigh = this.data.getInt();
        int fileSizeLow = this.data.getInt();
        // The low half is masked to unsigned, so high 0 and low 0xFFFFFFFF give 4294967295 instead
        // of -1.
        return (long)fileSizeHigh << 32 | (long)fileSizeLow & 0xFFFFFFFFL;
    }

    /**
     * Repacks the data into the basic-information layout. The three times go to offsets 0 to 23,
     * the change-time slot at 24 stays zero because this record has none, and the attributes go to
     * offset 32.
     */
    ExtraData getBasicInfo() {
        byte[] basic = new byte[FileBasicInformation.SIZE_IN_BYTES];
        this.data.position(4);
        this.data.get(basic, 0, 24);
        this.data.position(0);
        this.data.get(basic, 32, 4);
        return ExtraData.of(basic);
    }
}
