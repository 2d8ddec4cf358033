package com.jalvelio.validation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Interceptor which will look at the value of the ‘Host’ header of each incoming request and check if it matches one
 * of the allowed values.
 * Http request whose remote port is accepted by the filter and which contains Host other than localhost
 * will be forbidden
 */
public class ValidateHostHeaderRequestInterceptor implements HandlerInterceptor {

    private static final Pattern LOCALHOST_IPV4 = Pattern.compile(
            "\\A" +
                    "127(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}(:\\d{0,5})?" +
                    "\\z"
    );

    /**
     * Accepts "::1" and the fully written "0:0:0:0:0:0:0:1", the latter in brackets when a port
     * follows. matches() requires the whole string, so the anchors bind only their own branches.
     */
    private static final Pattern LOCALHOST_IPV6 = Pattern.compile(
            "\\A" +
                    "((::1)|\\[::1]:\\d{0,5})" +
                    "|" +
                    "((0:){7}1)|(\\[(0:){7}1]:\\d{0,5})" +
                    "\\z"
    );

    /**
     * Case-insensitive, so "LocalHost:8080" is accepted too.
     */
    private static final Pattern LOCALHOST_NAME = Pattern.compile(
            "\\A" +
                    "(localhost:\\d{0,5})" +
                    "|" +
                    "(localhost)" +
                    "\\z",
            Pattern.CASE_INSENSITIVE
    );

    private final AddressFilter filter;
    /**
     * False by default, so checking stays off until setEnabled(true) is called.
     */
    private boolean enabled;

    public interface AddressFilter {
        /**
         * Accept all addresses
         */
        AddressFilter ACCEPT_ALL = port -> true;

        /**
         * Accept entity?
         *
         * @param port The socket port
         *
         * @return Answer
         */
        boolean accept(int port);
    }

    public ValidateHostHeaderRequestInterceptor(AddressFilter filter) {
        this.filter = filter;
    }

    /**
     * Is enabled
     *
     * @return Flag enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Set enabled
     *
     * @param enabled - Enable flag
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws IOException {

        // When disabled, every request passes unchecked.
        if (!isEnabled()) {
            return true;
        }

        ServletServerHttpRequest req = new ServletServerHttpRequest(request);
        // Requests on ports the filter rejects are let through without a Host check; only accepted
        // ports are restricted.
        if (!filter.accept(req.getRemoteAddress().getPort())) {
            return true;
        }

        List<String> host = req.getHeaders().getValuesAsList("Host");
        if (check(host)) {
            return true;
        }
        ServletServerHttpResponse resp = new ServletServerHttpResponse(response);
        // The status is set before the body is written; once the body is written, the response may
        // already be committed.
        resp.setStatusCode(HttpStatus.FORBIDDEN);

        resp.getBody().write("Invalid host header".getBytes(StandardCharsets.UTF_8));
        // Returning false stops the handler chain, so the controller is never called.
        return false;
    }

    private boolean check(List<String> hostHeaderValues) {
        // A missing Host header is treated as invalid and answered with 403.
        if (hostHeaderValues.isEmpty()) {
            return false;
        }

        // multiple Host headers are rejected
        if (hostHeaderValues.size() > 1) {
            return false;
        }

        String host = hostHeaderValues.get(0);

        // Only loopback addresses or "localhost" pass; any other host name is forbidden.
        return isIPv4Loopback(host)
                || isIPv6Loopback(host)
                || isLocalhost(host);
    }

    private boolean isIPv4Loopback(String host) {
        return LOCALHOST_IPV4.matcher(host).matches();
    }

    private boolean isIPv6Loopback(String host) {
        return LOCALHOST_IPV6.matcher(host).matches();
    }

    private boolean isLocalhost(String host) {
        return LOCALHOST_NAME.matcher(host).matches();
    }
}
