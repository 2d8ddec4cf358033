package com.jalvelio.common;

/**
 * Hexadecimal text of bytes for logging: single bytes, runs of bytes, and classic dumps of 16
 * bytes a line with offset and printable characters.
 */
public final class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();
    private static final int BYTES_PER_LINE = 16;

    private HexUtil() {
    }

    /**
     * Two lower-case hex digits, e.g. "0f".
     */
    public static String hexByte(final byte b) {
        // The mask keeps the high nibble in 0..15 even for negative bytes, so (byte) 0xF0 gives
        // "f0".
        return new String(new char[]{DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F]});
    }

    public static String bytesToHex(final byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    /**
     * The hex digits of length bytes from offset, without separators.
     */
    public static String bytesToHex(final byte[] bytes, final int offset, final int length) {
        // The range is not checked: offset + length past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        final StringBuilder sb = new StringBuilder(length * 2);
        for (int i = offset; i < offset + length; i++) {
            sb.append(DIGITS[(bytes[i] >> 4) & 0x0F]).append(DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    public static String hexdump(final byte[] bytes) {
        // An empty array gives an empty string, since no line starts.
        return hexdump("", bytes, 0, bytes.length);
    }

    /**
     * One line per 16 bytes, each starting with the prefix and the offset from the first byte
     * dumped, then the bytes in hex and as characters ('.' for non-printable ones).
     */
    public static String hexdump(final String prefix, final byte[] bytes, final int offset, final int length) {
        final StringBuilder sb = new StringBuilder();
        // Offsets are relative to the first byte dumped, not to the array. For example, 40 bytes
        // give lines at 00000000, 00000010 and 00000020.
        for (int line = 0; line < length; line += BYTES_PER_LINE) {
            if (line > 0) {
                sb.append(System.lineSeparator());
            }
            sb.append(prefix).append(String.format("%08x  ", line));
            final int count = Math.min(BYTES_PER_LINE, length - line);
            for (int i = 0; i < BYTES_PER_LINE; i++) {
                if (i < count) {
                    sb.append(hexByte(bytes[offset + line + i])).append(' ');
                } else {
                    // Pads a short last line with three spaces per missing byte so the character
                    // column still lines up.
                    sb.append("   ");
                }
                // An extra space after the eighth byte splits each line into two groups of eight.
                if (i == BYTES_PER_LINE / 2 - 1) {
                    sb.append(' ');
                }
            }
            sb.append(" |");
            for (int i = 0; i < count; i++) {
                final int c = bytes[offset + line + i] & 0xFF;
                // Only the printable ASCII range 0x20..0x7E is shown as itself.
                sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
            sb.append('|');
        }
        return sb.toString();
    }
}
