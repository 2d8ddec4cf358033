/*
 * Unchecked wrapper for cache IO failures, keeping the IOException as its cause.
 */
package com.jalvelio.disk.cache;

import java.io.IOException;

public class ScanEntryDiskCacheException extends RuntimeException {

    ScanEntryDiskCacheException(String message, IOException e) {
        super(message, e);
    }

}
