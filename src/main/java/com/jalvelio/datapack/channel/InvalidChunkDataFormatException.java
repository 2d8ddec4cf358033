/*
 * Reports a corrupted or unrecognized numeric chunk data-format code, which is included in the
 * message.
 */
package com.jalvelio.datapack.channel;

public class InvalidChunkDataFormatException extends GeneralChunkFormatException {

    public InvalidChunkDataFormatException(final int dataFormat) {
        super("corrupted or unsupported chunk data-format: " + dataFormat);
    }

}
