package com.jalvelio.vss.win32;

import com.jalvelio.disk.win32.GUID;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Win32 VSS utilities.
 */
public class Win32VssUtils {

    /**
     * Both converters decode a system-order GUID byte array; the class ID and the VSS ID share the
     * same layout.
     */
    static UUID toVssIdToJavaUUID(byte[] id) {
        return GUID.decodeFromSystem(id).toUUID();
    }

    static UUID toClsIdToJavaUUID(byte[] id) {
        return GUID.decodeFromSystem(id).toUUID();
    }

    /**
     * A null UUID gives null rather than an all-zero array.
     */
    static byte[] toJavaUUIDToVssId(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        return GUID.decodeFromJava(uuid).toBytes();
    }

    /**
     * Converts a standard Java {@link UUID} object to a native UUID object.
     * @param original the Java object to convert
     * @return the converted object
     */
    public static UUID fromJavaUUIDToVssUUID(UUID original) {
        // The UUID is written out in little-endian order and then decoded as a system GUID.
        byte[] bytes = toBytes(original);
        return GUID.decodeFromSystem(bytes).toUUID();
    }

    /**
     * Converts the byte array from a native UUID to a Java UUID.
     * @param arr the byte array
     * @return the converted UUID
     */
    static UUID toUUID(byte[] arr) {
        // Reads two little-endian longs, so the array must hold at least 16 bytes or a
        // BufferUnderflowException is thrown.
        ByteBuffer buf = ByteBuffer.wrap(arr).order(ByteOrder.LITTLE_ENDIAN);
        long msb = buf.getLong();
        long lsb = buf.getLong();
        return new UUID(msb, lsb);
    }

    /**
     * Converts a {@link UUID} to a byte array.
     * @param uuid the UUID
     * @return the byte array
     */
    static byte[] toBytes(UUID uuid) {
        // The UUID is written as 16 bytes: the most significant half first, each half
        // little-endian.
        byte[] arr = new byte[16];
        ByteBuffer buf = ByteBuffer.wrap(arr).order(ByteOrder.LITTLE_ENDIAN);
        buf.putLong(uuid.getMostSignificantBits());
        buf.putLong(uuid.getLeastSignificantBits());
        return arr;
    }

    /**
     * Converts an array of UUID objects into a byte buffer.
     * @param uuids the UUID array
     * @return the byte array
     */
    static byte[] toBytes(UUID[] uuids) {
        // Each UUID takes 16 bytes; for example 3 UUIDs give a 48-byte array in the same order.
        ByteBuffer bb = ByteBuffer.allocate(uuids.length * 16);
        for (UUID id: uuids) {
            bb.put(toBytes(id), 0, 16);
        }
        return bb.array();
    }
}
