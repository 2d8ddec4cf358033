/*
 * Reads a little-endian record laid out as four 8-byte file times (creation, last access, last
 * write, change) at offsets 0, 8, 16 and 24, followed by a 4-byte attribute mask at offset 32,
 * converting the times with Win32TimeUtils. The nested Builder goes the other way. It starts from
 * zero times or, through edit, from an existing record. It takes updated fields and serialises
 * them with toBytes into raw bytes, an ExtraData or a new instance through build.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;
import com.talrotro.common.win32.Win32TimeUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class BasicFileAttributeData {
    /**
     * Bit flags for the mask returned by getFileAttributes; test them with bitwise AND, for
     * example (attrs & FILE_ATTRIBUTE_DIRECTORY) != 0.
     */
    static final int FILE_ATTRIBUTE_READONLY = 0x00000001;
    static final int FILE_ATTRIBUTE_HIDDEN = 0x00000002;
    static final int FILE_ATTRIBUTE_SYSTEM = 0x00000004;
    static final int FILE_ATTRIBUTE_DIRECTORY = 0x00000010;
    static final int FILE_ATTRIBUTE_ARCHIVE = 0x00000020;
    static final int FILE_ATTRIBUTE_DEVICE = 0x00000040;
    static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;
    static final int FILE_ATTRIBUTE_TEMPORARY = 0x00000100;
    static final int FILE_ATTRIBUTE_SPARSE_FILE = 0x00000200;
    static final int FILE_ATTRIBUTE_REPARSE_POINT = 0x00000400;
    static final int FILE_ATTRIBUTE_COMPRESSED = 0x00000800;
    static final int FILE_ATTRIBUTE_OFFLINE = 0x00001000;
    static final int FILE_ATTRIBUTE_NOT_CONTENT_INDEXED = 0x00002000;
    static final int FILE_ATTRIBUTE_ENCRYPTED = 0x00004000;
    static final int FILE_ATTRIBUTE_INTEGRITY_STREAM = 0x00008000;
    static final int FILE_ATTRIBUTE_VIRTUAL = 0x00010000;
    static final int FILE_ATTRIBUTE_NO_SCRUB_DATA = 0x00020000;

    /**
     * The getters share this buffer's cursor. Each one sets the position before reading, so they
     * can be called in any order, but each call moves the position.
     */
    protected final ByteBuffer data;

    /**
     * ByteBuffer.wrap does not copy, so later changes to the caller's array show through the
     * getters.
     */
    BasicFileAttributeData(byte[] data) {
        this.data = ByteBuffer.wrap(data);
        this.data.order(ByteOrder.LITTLE_ENDIAN);
    }

    public long getCreationTime() {
        this.data.position(0);
        return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
    }

    public long getLastAccessTime() {
        this.data.position(8);
        return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
    }

    public long getLastWriteTime() {
        this.data.position(16);
        return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
    }

    public long getChangeTime() {
        this.data.position(24);
        return Win32TimeUtils.windowsFileTimeToJavaTime(this.data.getLong());
    }

    public int getFileAttributes() {
        this.data.position(32);
        return this.data.getInt();
    }

    Builder edit() {
        return new Builder(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private long creationTime = Win32TimeUtils.TIME_ZERO;
        private long lastAccessTime = Win32TimeUtils.TIME_ZERO;
        private long lastWriteTime = Win32TimeUtils.TIME_ZERO;
        private long changeTime = Win32TimeUtils.TIME_ZERO;
        private int attributes;

        /**
         * Copies every field out of an existing record through its getters, so a builder from
         * edit() keeps the source's values for any field left unset.
         */
        private Builder(BasicFileAttributeData attributeData) {
            this.creationTime = attributeData.getCreationTime();
            this.lastAccessTime = attributeData.getLastAccessTime();
            this.lastWriteTime = attributeData.getLastWriteTime();
            this.changeTime = attributeData.getChangeTime();
            this.attributes = attributeData.getFileAttributes();
        }

        private Builder() {
            this.creationTime = Win32TimeUtils.TIME_ZERO;
            this.lastAccessTime = Win32TimeUtils.TIME_ZERO;
            this.lastWriteTime = Win32TimeUtils.TIME_ZERO;
            this.changeTime = Win32TimeUtils.TIME_ZERO;
            this.attributes = 0;
        }

        public Builder creationTime(long creationTime) {
            this.creationTime = creationTime;
            return this;
        }

        public Builder lastAccessTime(long lastAccessTime) {
            this.lastAccessTime = lastAccessTime;
            return this;
        }

        public Builder lastWriteTime(long lastWriteTime) {
            this.lastWriteTime = lastWriteTime;
            return this;
        }

        public Builder changeTime(long changeTime) {
            this.changeTime = changeTime;
            return this;
        }

        public Builder attributes(int attributes) {
            this.attributes = attributes;
            return this;
        }

        /**
         * Allocates FileBasicInformation.SIZE_IN_BYTES bytes and writes the fields in getter order
         * at offsets 0, 8, 16, 24 and 32. Any bytes beyond the 36 written stay zero.
         */
        byte[] toBytes() {
            byte[] bytes = new byte[FileBasicInformation.SIZE_IN_BYTES];
            ByteBuffer data = ByteBuffer.wrap(bytes);
            data.order(ByteOrder.LITTLE_ENDIAN);
            data.putLong(Win32TimeUtils.javaTimeToWindowsFileTime(this.creationTime));
            data.putLong(Win32TimeUtils.javaTimeToWindowsFileTime(this.lastAccessTime));
            data.putLong(Win32TimeUtils.javaTimeToWindowsFileTime(this.lastWriteTime));
            data.putLong(Win32TimeUtils.javaTimeToWindowsFileTime(this.changeTime));
            data.putInt(this.attributes);
            return bytes;
        }

        ExtraData toExtraData() {
            return ExtraData.of(this.toBytes());
        }

        /**
         * Each call serialises afresh, so the builder can be changed and built again without
         * affecting earlier results.
         */
        public BasicFileAttributeData build() {
            return new BasicFileAttributeData(this.toBytes());
        }
    }
}
