/*
 * Signals an unrecognized payload type byte and quotes it in the message.
 */
package com.jalvelio.snapshot;

public class InvalidPayloadTypeException extends GeneralPayloadFormatException {
    public InvalidPayloadTypeException(byte payloadType) {
        super("unknown payload type: " + payloadType);
    }
}
