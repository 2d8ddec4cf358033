/*
 * Adds HTTP Basic authentication to outgoing Jetty requests by joining user name and password with
 * a colon, encoding the result as UTF-8 Base64 and setting the Authorization header.
 */
package com.jalvelio.cloud;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

/**
 * Classic user name/password pair.
 *
 */
class BasicCredentials extends Credentials {
    private final String username;
    private final String password;

    BasicCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    Request apply(Request request) {
        String auth = username + ":" + password;
        String auth64 = Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        // For user "a" and password "b" the header is "Basic YTpi"; put replaces any earlier
        // Authorization value.
        request.headers(h -> h.put(HttpHeader.AUTHORIZATION, "Basic " + auth64));
        return request;
    }
}
