/*
 * Times HTTP requests as telemetry operations. In preHandle, an operation named after the method
 * and URI is opened, and it is stored with the start instant in request attributes. In
 * afterCompletion, both are read back, the request is reported with its duration, status and
 * success flag, and the operation is closed. Both methods apply the same path exclusion, so the
 * attributes are read only for requests that set them.
 */
package com.jalvelio.service.telemetry;

import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySessionProvider;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

@Component
public class ApplicationTelemetryRequestInterceptor implements HandlerInterceptor {

  private static final String START_TIME_FIELD = "StartTime";
  /**
   * These are matched as suffixes, so /api/v1/tasks is skipped but /v1/tasks/5 is traced.
   */
  private static final List<String> EXCLUDE_PATHS = List.of(
      "/v1/tasks",
      "/v1/account",
      "/v1/log",
      "/status",
      "/info",
      "/tray",
      "/local/files",
      "/network/files",
      "/scans/task/running");
  private final TelemetrySessionProvider telemetrySessionProvider;


  @Autowired
  public ApplicationTelemetryRequestInterceptor(TelemetrySessionProvider telemetrySessionProvider) {
    this.telemetrySessionProvider = telemetrySessionProvider;
  }


  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
    if (ignoreRequest(request.getRequestURI())) {
      return true;
    }

    // For example, a GET to /v1/backups yields the operation name GET /v1/backups.
    String operationName = request.getMethod().concat(" ").concat(request.getRequestURI());
    TelemetryOperations telemetryOperations = this.telemetrySessionProvider.get().startOperation(operationName);
    Instant start = Instant.now();
    telemetryOperations.getProperties().put(START_TIME_FIELD, Date.from(start).toString());
    // The start instant travels on the request so that afterCompletion can compute the duration.
    request.setAttribute(START_TIME_FIELD, start);
    request.setAttribute(TelemetryOperations.class.getName(), telemetryOperations);
    return true;
  }


  @Override
  public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
    if (ignoreRequest(request.getRequestURI())) {
      return;
    }

    Instant start = (Instant) request.getAttribute(START_TIME_FIELD);
    // Try-with-resources closes the operation once the request is tracked.
    try (TelemetryOperations telemetry = (TelemetryOperations) request.getAttribute(TelemetryOperations.class
        .getName())) {
      // A request counts as successful when no exception reached afterCompletion, whatever its
      // status code.
      telemetry.trackRequest(
          request.getRequestURI(),
          Date.from(start),
          Duration.between(start, Instant.now()).toMillis(),
          Integer.toString(response.getStatus()),
          ex == null);
    }
  }


  private boolean ignoreRequest(String url) {
    return EXCLUDE_PATHS.stream().anyMatch(url::endsWith);
  }
}
