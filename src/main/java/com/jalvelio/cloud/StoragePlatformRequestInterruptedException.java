/*
 * Interrupted-IO failure that keeps the request being sent and records the original exception
 * through initCause, since InterruptedIOException has no constructor taking a cause.
 */
package com.jalvelio.cloud;

import jakarta.annotation.Nonnull;

import java.io.InterruptedIOException;

import org.eclipse.jetty.client.Request;

public class StoragePlatformRequestInterruptedException extends InterruptedIOException {

    private final Request request;

    public StoragePlatformRequestInterruptedException(@Nonnull Request request, @Nonnull Throwable ex) {
        this.request = request;
        this.initCause(ex);
    }

    public Request getRequest() {
        return request;
    }

}
