/*
 * Identifies a hard-linked file by device major number, minor number and inode number; all three
 * together decide equality and hash. encode packs them into 16 little-endian bytes (4 + 4 + 8),
 * and applyTo stores those bytes in an ExtraMap under UNIX_HARDLINK_INFO. decode reads the same
 * bytes back, which UnixItemInput does when it reports an item's hard link.
 */
package com.jalvelio.disk.unix;

import com.jalvelio.common.extra.ExtraData;
import com.jalvelio.common.extra.ExtraMap;
import com.jalvelio.scan.HardLink;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;

public class UnixHardLink implements HardLink {
    private final int deviceMajor;
    private final int deviceMinor;
    private final long inodeNumber;

    public UnixHardLink(int deviceMajor, int deviceMinor, long inodeNumber) {
        this.deviceMajor = deviceMajor;
        this.deviceMinor = deviceMinor;
        this.inodeNumber = inodeNumber;
    }

    public int getDeviceMajor() {
        return this.deviceMajor;
    }

    public int getDeviceMinor() {
        return this.deviceMinor;
    }

    public long getInodeNumber() {
        return this.inodeNumber;
    }

    /**
     * Layout: major at offset 0, minor at offset 4, inode at offset 8. For example, major 8 and
     * minor 1 begin the array with 08 00 00 00 01 00 00 00.
     */
    public byte[] encode() {
        return ByteBuffer.wrap(new byte[16]).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(this.deviceMajor).putInt(this.deviceMinor).putLong(this.inodeNumber).array();
    }

    /**
     * Expects the encode layout; fewer than 16 bytes makes ByteBuffer throw
     * BufferUnderflowException.
     */
    public static UnixHardLink decode(byte[] data) {
        final ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        return new UnixHardLink(bb.getInt(), bb.getInt(), bb.getLong());
    }

    /**
     * The key must match the one UnixItemInput.readHardLink looks up, or the stored link is never
     * found again.
     */
    public ExtraMap applyTo(ExtraMap extraMap) {
        return extraMap.put("UNIX_HARDLINK_INFO", ExtraData.of(encode()));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UnixHardLink that = (UnixHardLink) o;
        return deviceMajor == that.deviceMajor && deviceMinor == that.deviceMinor && inodeNumber == that.inodeNumber;
    }

    @Override
    public int hashCode() {
        return Objects.hash(deviceMajor, deviceMinor, inodeNumber);
    }

    @Override
    public String toString() {
        return "UnixHardLink{" +
                "deviceMajor=" + deviceMajor +
                ", deviceMinor=" + deviceMinor +
                ", inodeNumber=" + inodeNumber +
                '}';
    }
}
