/*
 * Signals an unrecognized payload entry type byte and quotes it in the message.
 */
package com.jalvelio.snapshot;

public class InvalidPayloadEntryTypeException extends GeneralPayloadFormatException {
    public InvalidPayloadEntryTypeException(byte payloadType) {
        super("unknown payload type: " + payloadType);
    }
}
