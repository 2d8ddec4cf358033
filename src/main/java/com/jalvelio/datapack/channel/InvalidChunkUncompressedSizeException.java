/*
 * Reports a negative uncompressed chunk size, quoting the offending value in the message text.
 */
package com.jalvelio.datapack.channel;

public class InvalidChunkUncompressedSizeException extends GeneralChunkFormatException {

    public InvalidChunkUncompressedSizeException(final int uncompressedSize) {
        super("uncompressed size must be non-negative " + uncompressedSize);
    }

}
