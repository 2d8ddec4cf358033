package com.jalvelio.cloud;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.microsoft.applicationinsights.telemetry.Duration;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.talrotro.telemetry.TelemetryPathSanitizer;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Instant;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Helper to send requests and responses. */
public interface RequestManager {

  /**
   * Accepts every status, so only the retryable statuses handled in process ever cause a retry or
   * an error.
   */
  IntPredicate ANY_STATUS_CODE = status -> true;
  IntPredicate CREATED_201 = status -> status == HttpStatus.CREATED_201;
  IntPredicate NO_CONTENT_204 = status -> status == HttpStatus.NO_CONTENT_204;

  /**
   * Both 200 and 204 count as success; any other status fails the verifier.
   */
  IntPredicate OK_200_OR_NO_CONTENT_204_CODE =
      status -> status == HttpStatus.OK_200 || status == HttpStatus.NO_CONTENT_204;

  /**
   * Sends a request accepting a response with any status code, retrying on appropriate status or
   * on unexpected exception.
   *
   * @param requestFactory the factory to make the request
   * @param retryManager the manager responsible for how to retry
   * @param cancellationToken used to support checking for interrupt
   * @param telemetrySession the parent telemetry session
   * @return the response that arrives before the response listener timeout
   * @throws StoragePlatformException if status code of received response is not acceptable
   * @throws IOException server returned unacceptable status, unexpected exception occurred, or the
   *     maximum retries was reached.
   */
  ContentResponse sendRequestWithRetries(
      SingleServerRequestFactory requestFactory,
      RetryManager retryManager,
      CancellationToken cancellationToken,
      TelemetrySession telemetrySession)
      throws StoragePlatformException, IOException;

  /**
   * Sends a request returning a response with status code within the supplied expected range
   * retrying on appropriate status or on unexpected exception.
   *
   * @param requestFactory the factory to make the request
   * @param expectedStatusCode expected range of status codes to accept from the response of the
   *     request
   * @param retryManager the manager responsible for how to retry
   * @param cancellationCheck used to support checking for interrupt
   * @param telemetrySession the parent telemetry session
   * @return the response with status code of an acceptable number that arrives before the response
   *     listener timeout
   * @throws StoragePlatformException if status code of received response is not acceptable
   * @throws IOException server returned unacceptable status, unexpected exception occurred, or the
   *     maximum retries was reached.
   */
  ContentResponse sendRequestWithRetries(
      SingleServerRequestFactory requestFactory,
      IntPredicate expectedStatusCode,
      RetryManager retryManager,
      CancellationCheck cancellationCheck,
      TelemetrySession telemetrySession)
      throws StoragePlatformException, IOException;

  /**
   * Sends a request with retries to any server that responds within the timeout and matching the
   * expectedVerifier test.
   *
   * @param expectedVerifier verifies that the response is what is expected.
   * @param retryManager the manager responsible for how to retry.
   * @param cancellationCheck used to support checking for interrupt
   * @param telemetrySession the parent telemetry session
   * @return the response for the request that matched the expected verifier
   * @throws StoragePlatformException if status code of received response is not acceptable.
   * @throws IOException server returned unacceptable status, unexpected exception occurred, or the
   *     maximum retries was reached.
   */
  ContentResponse sendRequestWithRetries(
      MultiServerRequestFactory multiServerRequestFactory,
      Predicate<ContentResponse> expectedVerifier,
      RetryManager retryManager,
      CancellationCheck cancellationCheck,
      TelemetrySession telemetrySession)
      throws StoragePlatformException, IOException;

  /** Request manager implementation passed down via DI. */
  @Component
  class Impl implements RequestManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(Impl.class);

    private final StringResource strRes;
    private final ErrorManager errorManager;
    private final FutureResponseListenerService futureResponseListenerService;

    @Autowired
    Impl(
        FutureResponseListenerService futureResponseListenerService,
        ErrorManager errorManager,
        StringResource strRes) {
      this.strRes = strRes;
      this.errorManager = errorManager;
      this.futureResponseListenerService = futureResponseListenerService;
    }

    /**
     * Adapts a CancellationToken to the CancellationCheck contract; the message supplier is only
     * evaluated once cancellation is seen, so formatting costs nothing on the normal path.
     */
    private static CancellationCheck throwInterruptedExceptionIfCancelled(
        CancellationToken cancellationToken, Supplier<String> errorMsg) {
      return () -> {
        if (cancellationToken.isCancelled()) {
          throw new InterruptedException(errorMsg.get());
        }
      };
    }

    @Override
    public ContentResponse sendRequestWithRetries(
        SingleServerRequestFactory requestFactory,
        RetryManager retryManager,
        CancellationToken cancellationToken,
        TelemetrySession telemetrySession)
        throws StoragePlatformException, IOException {
      // A single factory becomes a multi-server factory with no fallbacks, and the verifier
      // accepts any response.
      return sendRequestWithRetries(
          MultiServerRequestFactory.from(requestFactory),
          response -> true,
          retryManager,
          throwInterruptedExceptionIfCancelled(
              cancellationToken, () -> getErrorMessage(requestFactory)),
          telemetrySession);
    }

    private String getErrorMessage(SingleServerRequestFactory requestFactory) {
      return strRes.format(
          requestFactory.getContextErrorKey(), requestFactory.getContextErrorArguments());
    }

    @Override
    public ContentResponse sendRequestWithRetries(
        SingleServerRequestFactory requestFactory,
        IntPredicate expectedStatusCode,
        RetryManager retryManager,
        CancellationCheck cancellationCheck,
        TelemetrySession telemetrySession)
        throws StoragePlatformException, IOException {
      // Only the status code is tested here; headers and body are ignored when deciding
      // acceptance.
      return sendRequestWithRetries(
          MultiServerRequestFactory.from(requestFactory),
          response -> expectedStatusCode.test(response.getStatus()),
          retryManager,
          cancellationCheck,
          telemetrySession);
    }

    @Override
    public ContentResponse sendRequestWithRetries(
        MultiServerRequestFactory multiServerRequestFactory,
        Predicate<ContentResponse> expectedVerifier,
        RetryManager retryManager,
        CancellationCheck cancellationCheck,
        TelemetrySession telemetrySession)
        throws StoragePlatformException, IOException {

      // A new sender per call keeps the verifier and cancellation check apart between concurrent
      // calls, but the RetryManager and its tracker are shared with the caller.
      SendRequestWithRetries sender =
          new SendRequestWithRetries(
              expectedVerifier, retryManager, cancellationCheck, telemetrySession);
      return sender.send(multiServerRequestFactory);
    }

    /**
     * Sends a request returning a response with status code within the supplied expected range.
     * Supports retrying a send when a not-ok response is returned.
     */
    class SendRequestWithRetries {

      private final Predicate<ContentResponse> expectedVerifier;
      private final RetryManager retryManager;
      private final CancellationCheck cancellationCheck;
      private final TelemetrySession telemetry;

      SendRequestWithRetries(
          Predicate<ContentResponse> expectedVerifier,
          RetryManager retryManager,
          CancellationCheck cancellationCheck,
          TelemetrySession telemetry) {
        this.expectedVerifier = expectedVerifier;
        this.retryManager = retryManager;
        this.cancellationCheck = cancellationCheck;
        this.telemetry = telemetry;
      }

      /**
       * Loops until a response passes process or an exception escapes; each loop pass is one
       * primary attempt plus its fallbacks.
       */
      ContentResponse send(MultiServerRequestFactory multiServerRequestFactory)
          throws IOException, StoragePlatformException {
        // make sure that the retries always start at 0
        retryManager.getTracker().reset();
        // The retry budget lives only in the tracker, so a tracker that always acquires makes this
        // loop endless.
        while (true) {
          // The factory is asked again on every pass, so each retry gets new request objects and
          // may get a new server list; the first element is the primary and must exist, or next()
          // throws.
          Iterator<SingleServerRequestFactory> iterator =
              multiServerRequestFactory.create().iterator();
          SingleServerRequestFactory factory = iterator.next();
          Request request = factory.create();
          ServerContentResponse server;
          try {
            ContentResponse response = attempt(request);
            server = new ServerContentResponse(factory, response);
          } catch (StoragePlatformRequestFailedException exception) {
            server = processFallbacks(factory, exception, iterator);
          }
          // Null means every server failed and attemptRetry allowed another pass after its delay.
          if (server == null) {
            continue;
          }
          ContentResponse processed = process(server);
          // Null from process means a retryable status was met and the delay has already been
          // waited.
          if (processed != null) {
            return processed;
          }
        }
      }

      /**
       * Attempt to send the request same as sendRequestWithRetries but without fallback or retry.
       */
      ContentResponse attempt(Request request)
          throws StoragePlatformRequestInterruptedException,
              StoragePlatformRequestFailedException {
        // Cancellation is checked before any network work, so a cancelled operation never sends a
        // new request.
        try {
          cancellationCheck.check();
        } catch (InterruptedException e) {
          throw errorManager.handleRequestInterrupted(request, e);
        }
        String operationName = getOperationName(request);
        RemoteDependencyTelemetry dependencyTelemetry =
            new RemoteDependencyTelemetry(operationName);
        Instant start = Instant.now();
        try {
          // Correlation headers are added only when the session has the ids; they are set on the
          // request object before sending.
          telemetry
              .getParentId()
              .ifPresent(parentId -> request.headers(h -> h.put("x-ms-request-root-id", parentId)));
          telemetry
              .getOperationId()
              .ifPresent(operationId -> request.headers(h -> h.put("x-ms-request-id", operationId)));
          ContentResponse response = futureResponseListenerService.send(request);
          int status = response.getStatus();
          // Telemetry success needs both a status below 400 and a passing verifier; the response
          // itself is returned either way, and process judges it.
          dependencyTelemetry.setSuccess(status < 400 && expectedVerifier.test(response));
          dependencyTelemetry.setResultCode(Integer.toString(status));
          return response;
        } catch (InterruptedException e) {
          throw errorManager.handleRequestInterrupted(request, e);
        } catch (TimeoutException e) {
          throw errorManager.handleRequestTimeout(request, e);
        } catch (ExecutionException e) {
          throw errorManager.handleRequestException(request, e);
        } finally {
          dependencyTelemetry.setDuration(
              new Duration(java.time.Duration.between(start, Instant.now()).toMillis()));
          telemetry.trackDependency(dependencyTelemetry);
        }
      }

      /** Process the result of an attempt and optionally retry the attempt. */
      private ContentResponse process(ServerContentResponse unprocessed)
          throws IOException, StoragePlatformException {
        SingleServerRequestFactory requestFactory = unprocessed.getRequestFactory();
        ContentResponse response = unprocessed.getResponse();
        Request request = response.getRequest();
        try {
          int status = response.getStatus();
          // 423, 429 and 503 are treated as transient and retried whatever the verifier says; they
          // are checked before the verifier, so a verifier that accepts them still causes a retry.
          if (status == HttpStatus.LOCKED_423
              || status == HttpStatus.SERVICE_UNAVAILABLE_503
              || status == HttpStatus.TOO_MANY_REQUESTS_429) {
            LOGGER.debug("Server returned status {}: {}", status, response.getReason());
            // Retry-After may be missing; a null field makes RetryManager fall back to its
            // configured delay.
            HttpField retryAfter = response.getHeaders().getField(HttpHeader.RETRY_AFTER);
            if (shouldRetry(requestFactory, request, retryAfter, retryManager)) {
              return null;
            }
            // Retries are used up, so the status becomes the error from ErrorManager.
            throw errorManager.resolve(status, response);
          }
          if (!expectedVerifier.test(response)) {
            LOGGER.debug("Server returned status {}: {}", status, response.getReason());
            throw errorManager.resolve(status, response);
          }
          return response;
        } catch (InterruptedIOException e) {
          throw errorManager.handleRequestInterrupted(request, e);
        }
      }

      /** Returns null if retry should happen instead. */
      private ServerContentResponse processFallbacks(
          SingleServerRequestFactory requestFactory,
          StoragePlatformRequestFailedException exception,
          Iterator<SingleServerRequestFactory> fallbacks)
          throws IOException {
        // Fallbacks are tried in order with no delay; the first response of any status wins and
        // goes to process. Each failure is added as suppressed on the primary exception so the
        // causes are kept.
        while (fallbacks.hasNext()) {
          SingleServerRequestFactory factory = fallbacks.next();
          Request request = factory.create();
          try {
            return new ServerContentResponse(factory, attempt(request));
          } catch (StoragePlatformRequestFailedException ex) {
            exception.addSuppressed(ex);
          }
        }
        // Reached only when the primary and every fallback failed; it either waits and returns, so
        // the caller loops, or rethrows the primary exception.
        attemptRetry(requestFactory, exception);
        return null;
      }

      private void attemptRetry(
          SingleServerRequestFactory requestFactory,
          StoragePlatformRequestFailedException exception)
          throws StoragePlatformRequestInterruptedException,
              StoragePlatformRequestFailedException {
        // No Retry-After exists for transport failures, so the configured delay applies.
        if (!shouldRetry(requestFactory, exception.getRequest(), null, retryManager)) {
          throw exception;
        }
      }

      /**
       * The path is sanitized before it becomes the operation name.
       */
      private String getOperationName(Request request) {
        String path = TelemetryPathSanitizer.getSanitizedPath(request.getPath());
        return request.getMethod() + " " + path;
      }

      /**
       * @return true if we should keep trying, false otherwise.
       */
      private boolean shouldRetry(
          SingleServerRequestFactory requestFactory,
          @Nonnull Request request,
          HttpField retryAfterHeader,
          @Nonnull RetryManager retryManager)
          throws StoragePlatformRequestInterruptedException {

        // A retry slot is taken before the cancellation check, so a cancelled call still uses up
        // one count.
        RetryTracker tracker = retryManager.getTracker();
        if (!tracker.acquire()) {
          return false;
        }
        try {
          cancellationCheck.check();
        } catch (InterruptedException e) {
          throw errorManager.handleRequestInterrupted(request, e);
        }

        try {
          RetryManager.RetryDelay retryDelay = retryManager.getDelay(retryAfterHeader);
          // Example message: the context error text, then " - ", then the retry notice filled with
          // the delay in whole seconds, the retry count and the total; a 1500 ms delay shows as 1
          // second.
          String message =
              getErrorMessage(requestFactory)
                  + " - "
                  + strRes.format(
                      "connection.will.be.retried.in.0.seconds",
                      retryDelay.getDelay(TimeUnit.SECONDS),
                      tracker.getRetryCount(),
                      tracker.getRetryTotal());
          LOGGER.warn(message);

          // Blocks the calling thread for the delay while checking cancellation.
          retryDelay.delay();
          return true;
        } catch (InterruptedIOException ex) {
          throw errorManager.handleRequestInterrupted(request, ex);
        }
      }
    }
  }

  /** Holds the successful/unsuccessful answer for a request. */
  class ServerContentResponse {
    /**
     * The factory that produced the response is kept so retry messages name the right context.
     */
    private final SingleServerRequestFactory requestFactory;
    private final ContentResponse response;

    ServerContentResponse(SingleServerRequestFactory requestFactory, ContentResponse response) {
      this.requestFactory = requestFactory;
      this.response = response;
    }

    SingleServerRequestFactory getRequestFactory() {
      return requestFactory;
    }

    ContentResponse getResponse() {
      return response;
    }
  }
}
