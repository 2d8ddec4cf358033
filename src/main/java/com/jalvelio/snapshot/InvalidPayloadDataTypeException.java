/*
 * Signals an unrecognized data type byte and quotes it in the message.
 */
package com.jalvelio.snapshot;

public class InvalidPayloadDataTypeException extends GeneralPayloadFormatException {
    public InvalidPayloadDataTypeException(byte dataType) {
        super("unknown data type: " + dataType);
    }
}
