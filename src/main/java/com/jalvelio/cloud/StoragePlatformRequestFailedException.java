/*
 * Checked IO failure of a platform request that keeps the request which failed, so handlers can
 * inspect it; it is built either from a message or from an underlying cause.
 */
package com.jalvelio.cloud;

import jakarta.annotation.Nonnull;

import java.io.IOException;

import org.eclipse.jetty.client.Request;

public class StoragePlatformRequestFailedException extends IOException {

    private final Request request;

    public StoragePlatformRequestFailedException(@Nonnull Request request, @Nonnull String message) {
        super(message);
        this.request = request;
    }

    public StoragePlatformRequestFailedException(@Nonnull Request request, @Nonnull Throwable cause) {
        super(cause);
        this.request = request;
    }

    public Request getRequest() {
        return request;
    }

}
