/*
 * Reports a chunk index version number that is not supported, quoting that number in the message.
 */
package com.jalvelio.datapack.channel;

public class InvalidChunkIndexVersionException extends GeneralChunkIndexFormatException {

    public InvalidChunkIndexVersionException(final int version) {
        super("unsupported chunk index version: " + version);
    }

}
