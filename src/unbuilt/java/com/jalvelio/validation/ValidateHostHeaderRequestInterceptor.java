/*
 * Rejects requests whose Host header is not a loopback address or localhost. When enabled,
 * preHandle asks the AddressFilter about the client's remote port, reads every Host value, and has
 * check match the single value against the IPv4, IPv6 and name patterns. A failed check answers
 * 403 with a short text body.
 */
package com.jalvelio.validation;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class ValidateHostHeaderRequestInterceptor extends HandlerInterceptorAdapter {

  private static final Pattern LOCALHOST_IPV4 =
      Pattern.compile("\\A127(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}(:\\d{0,5})?\\z");

  /**
   * Accepts "::1" and "0:0:0:0:0:0:0:1", plus bracketed forms followed by a colon and port digits,
   * such as "[::1]:8080".
   */
  private static final Pattern LOCALHOST_IPV6 =
      Pattern.compile(
          "\\A((::1)|\\[::1]:\\d{0,5})|((0:){7}1)|(\\[(0:){7}1]:\\d{0,5})\\z");

  /**
   * "localhost" in any letter case, optionally with a colon and up to five digits.
   */
  private static final Pattern LOCALHOST_NAME =
      Pattern.compile("\\A(localhost:\\d{0,5})|(localhost)\\z", Pattern.CASE_INSENSITIVE);

  /**
   * Chooses by remote port which requests get checked; ACCEPT_ALL checks every request.
   */
  public interface AddressFilter {

    AddressFilter ACCEPT_ALL = port -> true;

    boolean accept(int port);
  }

  private final AddressFilter filter;

  /**
   * Starts false, so preHandle lets everything through until setEnabled(true).
   */
  private boolean enabled;

  public ValidateHostHeaderRequestInterceptor(AddressFilter filter) {
    this.filter = filter;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
      throws IOException {
    if (!isEnabled()) {
      return true;
    }
    final ServletServerHttpRequest req = new ServletServerHttpRequest(request);
    // Only requests whose remote port is accepted by the filter get their Host header checked.
    if (!filter.accept(req.getRemoteAddress().getPort())) {
      return true;
    }
    final List<String> host = req.getHeaders().getValuesAsList(HttpHeaders.HOST);
    if (check(host)) {
      return true;
    }
    final ServletServerHttpResponse resp = new ServletServerHttpResponse(response);
    resp.setStatusCode(HttpStatus.FORBIDDEN);
    resp.getBody().write("Invalid host header".getBytes(StandardCharsets.UTF_8));
    // Returning false stops the handler chain after the 403 body is written.
    return false;
  }

  /**
   * Exactly one Host value is required; a missing or repeated header fails.
   */
  private boolean check(List<String> hostHeaderValues) {
    if (hostHeaderValues.isEmpty()) {
      return false;
    }

    if (hostHeaderValues.size() > 1) {
      return false;
    }

    final String host = hostHeaderValues.get(0);
    return isIPv4Loopback(host) || isIPv6Loopback(host) || isLocalhost(host);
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
