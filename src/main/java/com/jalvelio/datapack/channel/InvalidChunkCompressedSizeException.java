/*
 * Reports a chunk whose compressed size exceeds its uncompressed size, which the message states
 * must be less or equal; both sizes are included.
 */
package com.jalvelio.datapack.channel;

public class InvalidChunkCompressedSizeException extends GeneralChunkFormatException {

    public InvalidChunkCompressedSizeException(final int uncompressedSize, final int compressedSize) {
        super(
                "compressed size " + compressedSize + " must be less or equal to uncompressed size "
                + uncompressedSize
        );
    }

}
