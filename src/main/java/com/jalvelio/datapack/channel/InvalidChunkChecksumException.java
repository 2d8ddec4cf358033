/*
 * Reports a chunk header checksum mismatch, putting the actual and expected short values into the
 * message.
 */
package com.jalvelio.datapack.channel;

public class InvalidChunkChecksumException extends GeneralChunkFormatException {

    public InvalidChunkChecksumException(final short actual, final short expected) {
        super("chunk header checksum mismatch: " + actual + "!=" + expected);
    }

}
