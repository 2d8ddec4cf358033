/*
 * Unchecked wrapper that carries the exception which stopped an HTTP client from starting.
 */
package com.talrotro.archiving;

class HttpClientStartupFailedException extends RuntimeException {
    HttpClientStartupFailedException(Exception e) {
        super(e);
    }
}
