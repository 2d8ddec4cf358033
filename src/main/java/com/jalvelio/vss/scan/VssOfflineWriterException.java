package com.jalvelio.vss.scan;

import com.jalvelio.vsstypes.GeneralVssException;

/**
 * Exception for an offline VSS writer.
 */
public class VssOfflineWriterException extends GeneralVssException {
    /**
     * Constructor.
     *
     * @param message the exception message.
     */
    public VssOfflineWriterException(String message) {
        // The message is handed unchanged to the parent exception.
        super(message);
    }
}
