package com.jalvelio.shared.utils;

import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * Helpers for writing raw HTTP/1.1 messages straight to a socket.
 */
public class HttpUtils {

    private static final String CRLF = "\r\n";

    private HttpUtils() {
    }

    /**
     * Builds the status line and headers of an HTTP/1.1 response, ended by the blank line, e.g.
     * "HTTP/1.1 401 Unauthorized\r\nServer: X\r\nContent-Length: 0\r\n\r\n". Headers are written in
     * the map's iteration order; no body follows.
     */
    public static String generateHttpResponse(HttpStatus status, Map<String, String> headers) {
        StringBuilder response = new StringBuilder("HTTP/1.1 ")
                .append(status.value()).append(' ').append(status.getReasonPhrase()).append(CRLF);
        // Names and values are written exactly as given, so they must not contain CR or LF.
        headers.forEach((name, value) -> response.append(name).append(": ").append(value).append(CRLF));
        // The extra CRLF is the blank line that closes the header block.
        return response.append(CRLF).toString();
    }
}
