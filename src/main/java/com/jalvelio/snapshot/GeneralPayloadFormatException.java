/*
 * Signals malformed payload data, passing only a message to GeneralDataFormatException.
 */
package com.jalvelio.snapshot;

import com.jalvelio.common.GeneralDataFormatException;

public class GeneralPayloadFormatException extends GeneralDataFormatException
{
    public GeneralPayloadFormatException(String message) {
        super(message);
    }
}
