/*
 * Holds the fields of one backup stream header and serializes them back to little-endian bytes.
 * The constants are the stream id values, and only BACKUP_SPARSE_BLOCK changes the serialized
 * layout, by appending the offset.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.Memory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

class Win32StreamId {

    // @formatter:off
    static final int BACKUP_INVALID = 0x00000000;
    static final int BACKUP_DATA              = 0x00000001;
    static final int BACKUP_EA_DATA           = 0x00000002;
    static final int BACKUP_SECURITY_DATA     = 0x00000003;
    static final int BACKUP_ALTERNATE_DATA    = 0x00000004;
    static final int BACKUP_LINK              = 0x00000005;
    static final int BACKUP_PROPERTY_DATA     = 0x00000006;
    static final int BACKUP_OBJECT_ID         = 0x00000007;
    static final int BACKUP_REPARSE_DATA      = 0x00000008;
    static final int BACKUP_SPARSE_BLOCK      = 0x00000009;
    static final int BACKUP_TXFS_DATA         = 0x0000000a;
    // @formatter:on

    private final int id;
    private final int attributes;
    private final long size;
    /**
     * Raw name bytes, written unchanged by toBytes and decoded as UTF-16LE only in toString. The
     * array is kept as passed and returned by getName without copying.
     */
    private final byte[] name;
    /**
     * Written out only when the id is BACKUP_SPARSE_BLOCK; for other ids it is kept but not
     * serialized.
     */
    private final long offset;

    Win32StreamId(int id, int attributes, long size, byte[] name, long offset) {
        this.id = id;
        this.attributes = attributes;
        this.size = size;
        this.name = name;
        this.offset = offset;
    }

    public int getId() {
        return id;
    }

    public int getAttributes() {
        return attributes;
    }

    public long getSize() {
        return size;
    }

    public byte[] getName() {
        return name;
    }

    public long getOffset() {
        return offset;
    }

    /**
     * Decides both the array size and whether the trailing offset is written, so the two steps in
     * toBytes stay consistent.
     */
    private boolean isSparseBlock() {
        return this.id == BACKUP_SPARSE_BLOCK;
    }

    /**
     * Layout in little-endian order: id (4), attributes (4), size (8), name length (4), name
     * bytes, then an 8-byte offset only for sparse blocks. The size allows exactly name.length
     * bytes for the name, so with a 6-byte name the array is 26 bytes.
     */
    byte[] toBytes() {
        // For a sparse block with a 6-byte name, the size is 4 + 4 + 8 + 4 + 6 + 8 = 34 bytes.
        final byte[] data = Memory.newByteArray(4 + 4 + 8 + 4 + this.name.length + (this.isSparseBlock() ? 8 : 0));

        final ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(this.id);
        buffer.putInt(this.attributes);
        buffer.putLong(this.size);
        buffer.putInt(this.name.length);
        buffer.put(this.name);

        if (this.isSparseBlock()) {
            buffer.putLong(this.offset);
        }

        return data;
    }

    @Override
    public String toString() {
        // Shows the name as UTF-16LE text; byte sequences that are invalid in that encoding are
        // replaced rather than raising an error.
        return "Win32StreamId{" +
                "id=" + this.id +
                ", attributes=" + this.attributes +
                ", size=" + this.size +
                ", name=" + new String(this.name, StandardCharsets.UTF_16LE) +
                ", offset=" + this.offset +
                '}';
    }

}
