/*
 * Format error raised for index data, carrying only a message.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.GeneralDataFormatException;

public class GeneralIndexFormatException extends GeneralDataFormatException {
    public GeneralIndexFormatException(String message) {
        super(message);
    }
}
