/*
 * Reports a chunk key id outside the range from zero up to the key count; the message shows both
 * values.
 */
package com.jalvelio.datapack.channel;

public class InvalidChunkKeyIdException extends GeneralChunkFormatException {

    public InvalidChunkKeyIdException(final short keyId, final short keyCount) {
        super("chunk key id must be within 0<=" + keyId + "<" + keyCount);
    }

}
