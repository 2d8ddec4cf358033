/*
 * Converts swap details to and from a fixed 44-byte record. The record holds an 8-byte size and a
 * 4-byte unsigned version in little-endian order, a 16-byte UUID in big-endian order, and a
 * 16-byte ASCII volume name padded with zero bytes. SwapFileMetaReader encodes and
 * SwapFileMetaWriter decodes, so both depend on this layout.
 */
package com.jalvelio.disk.linux;

import com.google.common.base.Preconditions;

import jakarta.annotation.Nonnull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

class SwapInfoEncoder {

    private SwapInfoEncoder() {}

    @Nonnull
    static SwapInfo decode(@Nonnull byte[] data) {
        // Any other length is rejected, because 8 + 4 + 16 + 16 = 44.
        Preconditions.checkArgument(data.length == 44, "data");

        ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long size = bb.getLong();
        // The mask restores the unsigned value. For example, a stored 0xFFFFFFFF reads as int -1
        // and becomes 4294967295.
        long version = bb.getInt() & 0xFFFFFFFFL; // unsigned int to long

        // the UUID is stored big-endian
        bb.order(ByteOrder.BIG_ENDIAN);
        UUID uuid = new UUID(bb.getLong(), bb.getLong());

        byte[] vn = new byte[16];
        bb.get(vn);
        // The name ends at the first zero byte. A full 16-character name has no zero byte, so len
        // stays 16.
        int len = vn.length;
        for (int i = 0; i < vn.length; i++) {
            if (vn[i] == 0) {
                len = i;
                break;
            }
        }
        String volumeName = new String(vn, 0, len, StandardCharsets.US_ASCII);
        return new SwapInfo(size, version, uuid, volumeName);
    }

    static byte[] encode(@Nonnull SwapInfo swap) {
        Preconditions.checkArgument(swap.size >= 0, "size");
        // The version must fit in 32 unsigned bits, because only its low four bytes are written.
        Preconditions.checkArgument(swap.version >= 0 && swap.version <= 0xFFFFFFFFL, "version");
        // The length is checked in characters. US_ASCII encodes each character as one byte, and
        // unmappable ones become '?', so the label never exceeds 16 bytes.
        Preconditions.checkArgument(swap.volumeName.length() <= 16, "volumeName");

        ByteBuffer bb = ByteBuffer.wrap(new byte[44]).order(ByteOrder.LITTLE_ENDIAN);
        bb.putLong(swap.size);
        bb.putInt((int) swap.version);

        // the UUID is stored big-endian
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putLong(swap.uuid.getMostSignificantBits());
        bb.putLong(swap.uuid.getLeastSignificantBits());

        byte[] label = swap.volumeName.getBytes(StandardCharsets.US_ASCII);
        bb.put(label);
        // Zero bytes fill the rest of the 16-byte field. When the name is shorter than 16, they
        // also give decode its terminator.
        byte[] pad = new byte[16 - label.length];
        bb.put(pad);

        return bb.array();
    }

    /**
     * A value type compared field by field. A decoded record equals the one it was encoded from
     * when the name is plain ASCII with no zero bytes.
     */
    static class SwapInfo {

        final long size;
        final long version;
        final UUID uuid;
        final String volumeName;

        SwapInfo(long size, long version, @Nonnull UUID uuid, @Nonnull String volumeName) {
            this.size = size;
            this.version = version;
            this.uuid = uuid;
            this.volumeName = volumeName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            SwapInfo swapInfo = (SwapInfo) o;
            return size == swapInfo.size
                    && version == swapInfo.version
                    && Objects.equals(uuid, swapInfo.uuid)
                    && Objects.equals(volumeName, swapInfo.volumeName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(size, version, uuid, volumeName);
        }

        @Override
        public String toString() {
            return "SwapInfo{"
                    + "size="
                    + size
                    + ", version="
                    + version
                    + ", uuid="
                    + uuid
                    + ", volumeName='"
                    + volumeName
                    + "'"
                    + "}";
        }
    }
}
