/*
 * Holds a device type with its major and minor numbers and converts it to and from a nine-byte
 * little-endian form. The first byte is the type, 'b' for block or 'c' for character, followed by
 * major and then minor as 4-byte ints.
 */
package com.jalvelio.disk.unix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UnixDeviceInfo {
    public enum Type {
        BLOCK,
        CHARACTER
    }

    private final Type type;
    private final int major;
    private final int minor;

    public UnixDeviceInfo(Type type, int major, int minor) {
        this.type = type;
        this.major = major;
        this.minor = minor;
    }

    public Type getType() {
        return type;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    /**
     * Reads the type byte first, then major and minor. An unknown type byte throws IOException
     * showing its hex value, data shorter than nine bytes makes ByteBuffer throw
     * BufferUnderflowException, and any trailing bytes past the ninth are ignored.
     */
    public static UnixDeviceInfo deserialise(byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        final byte typeVal = buffer.get();
        final Type type;
        switch (typeVal) {
            case 'b': type = Type.BLOCK; break;
            case 'c': type = Type.CHARACTER; break;
            default: throw new IOException("Invalid device type 0x" + Integer.toHexString(typeVal & 0xFF));
        }
        return new UnixDeviceInfo(type, buffer.getInt(), buffer.getInt());
    }

    public byte[] serialize() {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[9]).order(ByteOrder.LITTLE_ENDIAN);
        // Any type other than BLOCK is written as 'c', so both enum values round-trip through
        // deserialise.
        buffer.put((byte) (type == Type.BLOCK ? 'b' : 'c'));
        buffer.putInt(major);
        buffer.putInt(minor);
        return buffer.array();
    }

    @Override
    public String toString() {
        return "UnixDeviceInfo{" +
                "type=" + type +
                ", major=" + major +
                ", minor=" + minor +
                '}';
    }
}
