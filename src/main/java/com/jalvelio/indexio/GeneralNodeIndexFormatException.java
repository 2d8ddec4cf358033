/*
 * Format error raised for node index data, carrying only a message.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.GeneralDataFormatException;

public class GeneralNodeIndexFormatException extends GeneralDataFormatException {
    public GeneralNodeIndexFormatException(String message) {
        super(message);
    }
}
