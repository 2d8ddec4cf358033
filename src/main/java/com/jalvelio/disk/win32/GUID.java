/*
 * Holds a 16-byte GUID in the byte order that native Windows structures use, and converts it to
 * and from java.util.UUID and hex text. The UUID constructor and toUUID swap byte order inside the
 * first three fields, which are 4, 2 and 2 bytes wide, so these two methods must keep the same
 * mapping. decode and toString copy bytes in storage order with no swapping. As a result
 * decode(toString()) gives back an equal GUID, but toString usually differs from
 * toUUID().toString().
 */
package com.jalvelio.disk.win32;

import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class GUID {
    private final byte[] bytes;

    GUID(final byte[] bytes) {
        // A null array throws NullPointerException and any length other than 16 throws
        // IllegalArgumentException. The array itself is stored, so callers must not change it
        // afterwards.
        Preconditions.checkArgument(Preconditions.checkNotNull(bytes, "bytes").length == 16);
        this.bytes = bytes;
    }

    GUID(final UUID uuid) {
        final long msb = uuid.getMostSignificantBits();
        final long lsb = uuid.getLeastSignificantBits();
        final byte[] out = new byte[16];
        // Example: msb 0x0011223344556677 becomes bytes 33 22 11 00 55 44 77 66, and the low half
        // is copied big-endian, e.g. 88 99 aa bb cc dd ee ff.
        out[0] = (byte) (msb >> 32 & 0xFF);
        out[1] = (byte) (msb >> 40 & 0xFF);
        out[2] = (byte) (msb >> 48 & 0xFF);
        out[3] = (byte) (msb >> 56 & 0xFF);
        out[4] = (byte) (msb >> 16 & 0xFF);
        out[5] = (byte) (msb >> 24 & 0xFF);
        out[6] = (byte) (msb & 0xFF);
        out[7] = (byte) (msb >> 8 & 0xFF);
        out[8] = (byte) (lsb >> 56 & 0xFF);
        out[9] = (byte) (lsb >> 48 & 0xFF);
        out[10] = (byte) (lsb >> 40 & 0xFF);
        out[11] = (byte) (lsb >> 32 & 0xFF);
        out[12] = (byte) (lsb >> 24 & 0xFF);
        out[13] = (byte) (lsb >> 16 & 0xFF);
        out[14] = (byte) (lsb >> 8 & 0xFF);
        out[15] = (byte) (lsb & 0xFF);
        bytes = out;
    }

    public static GUID decodeFromSystem(final byte[] bytes) {
        return new GUID(bytes);
    }

    public static GUID decodeFromJava(UUID uuid) {
        return new GUID(uuid);
    }

    public static GUID decodeFromJava(String text) throws GUIDFormatException {
        try {
            return new GUID(UUID.fromString(text));
        } catch (IllegalArgumentException ex) {
            throw new GUIDFormatException(ex.getMessage(), ex);
        }
    }

    public static GUID decode(String text) throws GUIDFormatException {
        if (text.isEmpty()) {
            throw new GUIDFormatException("Zero length string");
        }
        // Dashes are dropped wherever they appear, so grouped and plain 32-digit forms both pass.
        // The hex is then decoded straight into storage order, so "00112233-..." gives bytes 00 11
        // 22 33.
        text = text.replaceAll("-", "").toLowerCase(Locale.ENGLISH);
        if (text.length() != 32) {
            throw new GUIDFormatException("Wrong length string");
        }
        final BaseEncoding base16 = BaseEncoding.base16().lowerCase();
        if (!base16.canDecode(text)) {
            throw new GUIDFormatException("Invalid hex input");
        }
        final byte[] bytes = base16.decode(text);
        return new GUID(bytes);
    }

    public UUID toUUID() {
        // Undoes the UUID constructor: bytes 3 to 0, then 5 and 4, then 7 and 6 rebuild the high
        // half, and bytes 8 to 15 form the low half.
        long msb = bytes[3] & 0xFF;
        msb = (msb << 8 | (bytes[2] & 0xFF));
        msb = (msb << 8 | (bytes[1] & 0xFF));
        msb = (msb << 8 | (bytes[0] & 0xFF));
        msb = (msb << 8 | (bytes[5] & 0xFF));
        msb = (msb << 8 | (bytes[4] & 0xFF));
        msb = (msb << 8 | (bytes[7] & 0xFF));
        msb = (msb << 8 | (bytes[6] & 0xFF));
        long lsb = bytes[8] & 0xFF;
        lsb = (lsb << 8 | (bytes[9] & 0xFF));
        lsb = (lsb << 8 | (bytes[10] & 0xFF));
        lsb = (lsb << 8 | (bytes[11] & 0xFF));
        lsb = (lsb << 8 | (bytes[12] & 0xFF));
        lsb = (lsb << 8 | (bytes[13] & 0xFF));
        lsb = (lsb << 8 | (bytes[14] & 0xFF));
        lsb = (lsb << 8 | (bytes[15] & 0xFF));
        return new UUID(msb, lsb);
    }

    public byte[] toBytes() {
        return Arrays.copyOf(bytes, 16);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final GUID guid = (GUID) o;
        return Arrays.equals(bytes, guid.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        final BaseEncoding base16 = BaseEncoding.base16().lowerCase();
        return base16.encode(bytes, 0, 4) + "-" + base16.encode(bytes, 4, 2) + "-" + base16.encode(bytes, 6, 2) + "-" +
                base16.encode(bytes, 8, 2) + "-" + base16.encode(bytes, 10, 6);
    }
}
