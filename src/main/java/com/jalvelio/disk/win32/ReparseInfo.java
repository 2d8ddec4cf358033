package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Optional;

/**
 * Payload of a reparse buffer following the header; a little-endian copy of the given bytes.
 */
class ReparseInfo {
    private final ReparseTag reparseTag;
    private final ByteBuffer data;

    ReparseInfo(ReparseTag reparseTag, byte[] data) {
        this.reparseTag = reparseTag;
        this.data = ByteBuffer.wrap(Arrays.copyOf(data, data.length));
        this.data.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Empty for tags other than mount point and symbolic link, as only their payloads carry a
     * substitute name.
     */
    Optional<String> getSubstituteName() {
        if (!reparseTag.isMountPoint() && !reparseTag.isSymbolicLink()) {
            return Optional.empty();
        }
        data.position(0x00);
        short substituteNameOffset = data.getShort(); // offset from PathBuffer
        // The stored length is in bytes; UTF-16 uses two bytes per char, so 12 bytes gives 6
        // chars.
        int substituteNameLength = data.getShort() / 2; // chars

        // Symbolic-link data has a 4-byte Flags field before the path buffer, which mount-point
        // data lacks.
        int addFieldOffset = reparseTag.isMountPoint() ? 0 : 4;
        data.position(0x08 + addFieldOffset + substituteNameOffset);
        int length = 0;
        // Sized to the declared length, so names longer than MAX_PATH (260) also fit.
        char[] chars = new char[Math.max(substituteNameLength, 0)];
        // Stops at the declared length or at the first NUL char, whichever comes first.
        for (; length < substituteNameLength; length++) {
            char c = data.getChar();
            if (c == 0) {
                break;
            }
            chars[length] = c;
        }
        return Optional.of(new String(chars, 0, length));
    }

    @Override
    public String toString() {
        return "ReparseInfo{\n" +
                "   reparseTag=" + Integer.toHexString(reparseTag.getValue()) + '\n' +
                "   substituteName=" + getSubstituteName() + "}";
    }
}
