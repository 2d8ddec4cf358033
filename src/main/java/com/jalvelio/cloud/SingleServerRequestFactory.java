/*
 * Builds an HTTP request on demand and names the message key and arguments that describe its
 * failure.
 */
package com.jalvelio.cloud;

import java.io.IOException;

import org.eclipse.jetty.client.Request;

interface SingleServerRequestFactory {
    Request create() throws IOException;

    String getContextErrorKey();

    String[] getContextErrorArguments();
}
