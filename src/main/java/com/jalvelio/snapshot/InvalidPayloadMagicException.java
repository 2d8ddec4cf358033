/*
 * Rejects a payload whose magic value is unsupported, quoting that value.
 */
package com.jalvelio.snapshot;

public class InvalidPayloadMagicException extends GeneralPayloadFormatException {
    public InvalidPayloadMagicException(long magic) {
        super("unsupported payload: " + magic);
    }
}
