/*
 * Raised for an unrecognized chunk type, which is included in its message.
 */
package com.jalvelio.cache;

class InvalidCacheChunkTypeException extends GeneralCacheFormatException {
    InvalidCacheChunkTypeException(int type) {
        super("unknown chunk type: " + type);
    }
}
