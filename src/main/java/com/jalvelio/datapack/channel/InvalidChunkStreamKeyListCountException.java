/*
 * Reports an invalid key count for a chunk stream's key list, given as a short in the message.
 */
package com.jalvelio.datapack.channel;

public class InvalidChunkStreamKeyListCountException extends GeneralChunkFormatException {

    public InvalidChunkStreamKeyListCountException(final short keyCount) {
        super("invalid chunk stream key list count: " + keyCount);
    }

}
