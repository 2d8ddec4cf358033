/*
 * Base type for cache format errors, each built from a message.
 */
package com.jalvelio.cache;

import com.jalvelio.common.GeneralDataFormatException;

class GeneralCacheFormatException extends GeneralDataFormatException {
    GeneralCacheFormatException(String message) {
        super(message);
    }
}
