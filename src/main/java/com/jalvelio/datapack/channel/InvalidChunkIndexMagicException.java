/*
 * Reports a chunk index whose magic value is not supported, printing the value as a long.
 */
package com.jalvelio.datapack.channel;

public class InvalidChunkIndexMagicException extends GeneralChunkIndexFormatException {

    public InvalidChunkIndexMagicException(final long magic) {
        super("unsupported chunk index: " + magic);
    }

}
