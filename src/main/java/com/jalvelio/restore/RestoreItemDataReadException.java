package com.jalvelio.restore;

import java.io.IOException;

/**
 * The {@link RestoreItemData} could not be read due to read exception.
 */
public class RestoreItemDataReadException extends Exception {

    /**
     * A read failure that the deserializer treats as worth retrying.
     */
    public RestoreItemDataReadException(IOException cause) {
        super(cause);
    }
}
