package com.jalvelio.common;

import java.io.IOException;

/**
 * Stored data (index, cache, payload, layout) does not have the expected format.
 */
public class GeneralDataFormatException extends IOException {
    /**
     * Extends IOException, so it passes through I/O method signatures and is caught by IOException
     * handlers.
     */
    public GeneralDataFormatException(final String message) {
        super(message);
    }

    public GeneralDataFormatException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
