package com.jalvelio.restore;

import java.io.IOException;

/**
 * The {@link RestoreItemData} is corrupted, so cannot be read until the end of stream.
 */
public class RestoreItemDataCorruptedException extends Exception {

    /**
     * Wraps the decoding failure; unlike a read failure, retrying the same data will not help.
     */
    public RestoreItemDataCorruptedException(IOException cause) {
        super(cause);
    }
}
