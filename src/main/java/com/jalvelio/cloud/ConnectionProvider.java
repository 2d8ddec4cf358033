package com.jalvelio.cloud;

import org.eclipse.jetty.client.HttpClient;

/**
 * Supplies the HTTP client used for connections.
 *
 */
public interface ConnectionProvider {
    /**
     * Returns the Jetty HttpClient that requests go out on.
     */
    HttpClient get();
}
