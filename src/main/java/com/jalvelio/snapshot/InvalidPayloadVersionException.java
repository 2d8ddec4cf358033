/*
 * Rejects an unsupported payload version number, quoting it in the message.
 */
package com.jalvelio.snapshot;

public class InvalidPayloadVersionException extends GeneralPayloadFormatException {
    public InvalidPayloadVersionException(int version) {
        super("unsupported payload version: " + version);
    }
}
