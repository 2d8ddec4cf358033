/*
 * Reports an unsupported file magic value, printed as a decimal long.
 */
package com.jalvelio.cache;

class InvalidCacheMagicException extends GeneralCacheFormatException {
    InvalidCacheMagicException(long magic) {
        super("unsupported cache: " + magic);
    }
}
