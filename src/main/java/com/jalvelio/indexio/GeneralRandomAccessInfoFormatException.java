/*
 * Package-private format error for random access info, carrying only a message.
 */
package com.jalvelio.indexio;

import com.jalvelio.common.GeneralDataFormatException;

class GeneralRandomAccessInfoFormatException extends GeneralDataFormatException {
    GeneralRandomAccessInfoFormatException(String message) {
        super(message);
    }
}
