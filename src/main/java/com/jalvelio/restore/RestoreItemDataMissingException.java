package com.jalvelio.restore;

/**
 * The {@link RestoreItemData} is missing from the storage.
 */
public class RestoreItemDataMissingException extends Exception {

    /**
     * Takes no cause; the message is fixed.
     */
    public RestoreItemDataMissingException() {
        super("Data item is missing");
    }
}
