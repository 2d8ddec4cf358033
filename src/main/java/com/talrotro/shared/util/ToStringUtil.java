package com.talrotro.shared.util;

import com.jalvelio.common.HexUtil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Helpers for toString methods.
 */
public final class ToStringUtil {
    private ToStringUtil() {
    }

    /**
     * Bytes as text when they decode cleanly in the charset into printable characters, otherwise as
     * "0x" and hex digits. At most maxLength characters (text) or bytes (hex) are shown; a longer
     * value is cut and ends in "...". Null gives "null".
     */
    public static String toStringOrHex(final byte[] data, final int maxLength, final Charset charset) {
        if (data == null) {
            return "null";
        }
        // Null means the bytes are not clean, printable text, so hex is used.
        final String text = decodePrintable(data, charset);
        // An empty array decodes to empty text and shows as two quotes.
        if (text != null) {
            return text.length() > maxLength ? text.substring(0, maxLength) + "..." : "\"" + text + "\"";
        }
        final boolean truncated = data.length > maxLength;
        return "0x" + HexUtil.bytesToHex(data, 0, truncated ? maxLength : data.length) + (truncated ? "..." : "");
    }

    private static String decodePrintable(final byte[] data, final Charset charset) {
        // REPORT makes malformed or unmappable input throw instead of being replaced, so only a
        // clean decode counts as text.
        final CharsetDecoder decoder = charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT);
        final CharBuffer chars;
        try {
            chars = decoder.decode(ByteBuffer.wrap(data));
        } catch (CharacterCodingException ex) {
            return null;
        }
        final String text = chars.toString();
        // Any control character, including newline and tab, forces hex output.
        for (int i = 0; i < text.length(); i++) {
            if (Character.isISOControl(text.charAt(i))) {
                return null;
            }
        }
        return text;
    }
}
