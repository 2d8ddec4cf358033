/*
 * Carries an unsupported cache version number in its message.
 */
package com.jalvelio.cache;

class InvalidCacheVersionException extends GeneralCacheFormatException {
    InvalidCacheVersionException(int version) {
        super("unsupported cache version: " + version);
    }
}
