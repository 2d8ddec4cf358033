/*
 * Unchecked data store failure carrying a message and, optionally, its underlying cause.
 */
package com.jalvelio.service.datastore;

public class DataStoreException extends RuntimeException {

    DataStoreException(String message) {
        super(message);
    }

    DataStoreException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
