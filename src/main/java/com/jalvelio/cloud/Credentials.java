/*
 * Base type for authentication that adds its details to a Jetty request and returns that request.
 */
package com.jalvelio.cloud;

import org.eclipse.jetty.client.Request;

/**
 * Generic authentication mechanism.
 *
 */
public abstract class Credentials {
    abstract Request apply(Request request);
}
