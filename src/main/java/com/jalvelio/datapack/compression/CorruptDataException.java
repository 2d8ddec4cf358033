/*
 * Unchecked error that wraps a decompression failure together with its cause, as
 * DeflateChunkCompression does.
 */
package com.jalvelio.datapack.compression;

public class CorruptDataException extends RuntimeException {

    public CorruptDataException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
