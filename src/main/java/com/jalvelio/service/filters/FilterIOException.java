/*
 * IOException subtype that FilterIO throws, keeping the underlying failure as its cause.
 */
package com.jalvelio.service.filters;

import java.io.IOException;

public class FilterIOException extends IOException {
    public FilterIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
