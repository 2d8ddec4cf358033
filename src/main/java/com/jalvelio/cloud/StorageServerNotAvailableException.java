/*
 * Platform exception that accepts only the StorageServerNotAvailable code, 12; any other code
 * makes the constructor throw IllegalArgumentException after the parent is built.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

/**
 * Without a {@link StorageServer}, a request cannot continue.
 */
public class StorageServerNotAvailableException extends StoragePlatformException {

    public StorageServerNotAvailableException(int status, int code, String message) {
        super(status, code, message);
        Preconditions.checkArgument(code == StoragePlatformError.StorageServerNotAvailable.getCode());
    }

}
