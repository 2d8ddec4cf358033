/*
 * Reports a thumbprint length differing from the expected one, showing both values.
 */
package com.jalvelio.snapshot;

public class InvalidThumbprintLengthException extends GeneralPayloadFormatException {
    public InvalidThumbprintLengthException(byte length, byte expected) {
        super("invalid thumbprint length: " + length + " != " + expected);
    }
}
