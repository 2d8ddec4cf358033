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

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Implementation of a common retry mechanism.
 *
 */
public interface RequestManager {

    /**
     * Ready-made status predicates for the IntPredicate overload of sendRequestWithRetries.
     */
    public static IntPredicate ANY_STATUS_CODE = (status) -> {
        return true;
    };
    public static IntPredicate CREATED_201 = (status) -> {
        return status == HttpStatus.CREATED_201;
    };
    public static IntPredicate NO_CONTENT_204 = (status) -> {
        return status == HttpStatus.NO_CONTENT_204;
    };
    public static IntPredicate OK_200_OR_NO_CONTENT_204_CODE = (status) -> {
        return status == HttpStatus.OK_200 || status == HttpStatus.NO_CONTENT_204;
    };

    /**
     * Execute a request to hosted server handling any of the common failures.
     * <p>
     * The hosted server can manage multiple servers, so requests can be sent to any of those servers as long as they are available. The common failure
     * modes, such as exceptions and failed requests, allow us to choose another server to send the request, if available.
     * <p>
     * Use this method if the request should be carried out by using any of the available servers.
     *
     * @param requestFactory
     *            factory to create a request supplying the request context
     * @param retryManager
     *            the retry manager, i.e. for wait and retry events
     * @param cancellationToken
     *            cancellation token to terminate requests
     * @param telemetrySession
     *            telemetry session
     * @return response with resolved content based on the expected request
     * @throws StoragePlatformException
     *             if there was a problem sending the request to the server
     * @throws IOException
     *             If there was i/o exception sending the request
     */
    ContentResponse sendRequestWithRetries(SingleServerRequestFactory requestFactory, RetryManager retryManager, CancellationToken cancellationToken,
            TelemetrySession telemetrySession) throws StoragePlatformException, IOException;

    /**
     * Execute a request to hosted server handling any of the common failures.
     * <p>
     * The hosted server can manage multiple servers, so requests can be sent to any of those servers as long as they are available. The common failure
     * modes, such as exceptions and failed requests, allow us to choose another server to send the request, if available.
     * <p>
     * Use this method if the request should be carried out by using any of the available servers.
     *
     * @param requestFactory
     *            factory to create a request supplying the request context
     * @param expectedStatusCode
     *            a predicate that indicates if a status code is expected
     * @param retryManager
     *            the retry manager, i.e. for wait and retry events
     * @param cancellationCheck
     *            a check that will throw an {@link InterruptedException} if the operation is canceled
     * @param telemetrySession
     *            telemetry session
     * @return the server's content response
     * @throws StoragePlatformException
     *             if there was a problem sending the request to the server
     * @throws IOException
     *             If there was i/o exception sending the request
     */
    ContentResponse sendRequestWithRetries(SingleServerRequestFactory requestFactory, IntPredicate expectedStatusCode, RetryManager retryManager,
            RetryManager.CancellationCheck cancellationCheck, TelemetrySession telemetrySession) throws StoragePlatformException, IOException;

    /**
     * Execute a request to hosted server handling any of the common failures.
     * <p>
     * The hosted server can manage multiple servers, so requests can be sent to any of those servers as long as they are available. The common failure
     * modes, such as exceptions and failed requests, allow us to choose another server to send the request, if available.
     * <p>
     * Use this method if the request should be carried out by using any of the available servers.
     *
     * @param requestFactory
     *            factory to create a request supplying the request context
     * @param expectedVerifier
     *            a predicate that is supposed to test the response
     * @param retryManager
     *            the retry manager, i.e. for wait and retry events
     * @param cancellationCheck
     *            a check that will throw an {@link InterruptedException} if the operation is canceled
     * @param telemetrySession
     *            telemetry session
     * @return the server's content response
     * @throws StoragePlatformException
     *             if there was a problem sending the request to the server
     * @throws IOException
     *             If there was i/o exception sending the request
     */
    ContentResponse sendRequestWithRetries(MultiServerRequestFactory requestFactory, Predicate<ContentResponse> expectedVerifier,
            RetryManager retryManager, RetryManager.CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException;

    /**
     * Tuple containing server and content-response.
     */
    class ServerContentResponse {

        /**
         * Keeps the response together with the factory that produced it, so retry messages can use
         * that server's error context.
         */
        private final SingleServerRequestFactory requestFactory;
        private final ContentResponse response;

        ServerContentResponse(SingleServerRequestFactory requestFactory, ContentResponse response) {
            super();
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

    /**
     * Implementation.
     */
    @Component
    static class Impl implements RequestManager {

        private static final Logger LOGGER = LoggerFactory.getLogger(RequestManager.Impl.class);

        private final StringResource strRes;

        private final ErrorManager errorManager;

        private final FutureResponseListenerService futureResponseListenerService;

        @Autowired
        Impl(final FutureResponseListenerService futureResponseListenerService, final ErrorManager errorManager, final StringResource strRes) {
            this.strRes = strRes;
            this.errorManager = errorManager;
            this.futureResponseListenerService = futureResponseListenerService;
        }

        private static RetryManager.CancellationCheck throwInterruptedExceptionIfCancelled(CancellationToken cancellationToken,
                Supplier<String> errorMsg) {
            // The error message supplier is evaluated only when cancellation is detected.
            return () -> {
                if (cancellationToken.isCancelled()) {
                    throw new InterruptedException(errorMsg.get());
                }
            };
        }

        @Override
        public ContentResponse sendRequestWithRetries(SingleServerRequestFactory requestFactory, RetryManager retryManager,
                CancellationToken cancellationToken, TelemetrySession telemetrySession) throws StoragePlatformException, IOException {
            // The verifier accepts every response, so any status other than 423 or 503 is returned
            // to the caller unchecked. Cancellation is turned into an InterruptedException
            // carrying the factory's context message.
            return sendRequestWithRetries(MultiServerRequestFactory.from(requestFactory), response -> true, retryManager,
                    throwInterruptedExceptionIfCancelled(cancellationToken, () -> getErrorMessage(requestFactory)), telemetrySession);
        }

        private String getErrorMessage(SingleServerRequestFactory requestFactory) {
            // The message key and its arguments both come from the factory, so every retry and
            // cancellation message names the request's own context.
            return strRes.format(requestFactory.getContextErrorKey(), requestFactory.getContextErrorArguments());
        }

        @Override
        public ContentResponse sendRequestWithRetries(SingleServerRequestFactory requestFactory, IntPredicate expectedStatusCode,
                RetryManager retryManager, RetryManager.CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
                throws StoragePlatformException, IOException {
            // Wraps a single factory as a one-element multi-server factory, so there are no
            // fallbacks and only retries apply.
            return sendRequestWithRetries(MultiServerRequestFactory.from(requestFactory),
                    response -> expectedStatusCode.test(response.getStatus()), retryManager, cancellationCheck, telemetrySession);
        }

        @Override
        public ContentResponse sendRequestWithRetries(MultiServerRequestFactory requestFactory, Predicate<ContentResponse> expectedVerifier,
                RetryManager retryManager, RetryManager.CancellationCheck cancellationCheck, TelemetrySession telemetrySession)
                throws StoragePlatformException, IOException {
            // A new sender per call, so verifier, cancellation check and telemetry session are
            // never shared between concurrent requests.
            SendRequestWithRetries sender = new SendRequestWithRetries(expectedVerifier, retryManager, cancellationCheck, telemetrySession);
            return sender.send(requestFactory);
        }

        /**
         * Helper class for sending requests with retries.
         */
        class SendRequestWithRetries {

            private final Predicate<ContentResponse> expectedVerifier;
            private final RetryManager retryManager;
            private final RetryManager.CancellationCheck cancellationCheck;
            private final TelemetrySession telemetry;

            SendRequestWithRetries(Predicate<ContentResponse> expectedVerifier, RetryManager retryManager, RetryManager.CancellationCheck cancellationCheck,
                    TelemetrySession telemetry) {
                this.expectedVerifier = expectedVerifier;
                this.retryManager = retryManager;
                this.cancellationCheck = cancellationCheck;
                this.telemetry = telemetry;
            }

            /**
             * Get a content response.
             *
             * @param requestFactory
             *            the list of servers to try
             * @return the content response with status determined by the caller
             * @throws java.io.IOException
             *             if i/o exception occurred
             * @throws StoragePlatformException
             *             if we failed to send the request
             */
            ContentResponse send(final MultiServerRequestFactory requestFactory) throws IOException, StoragePlatformException {

                // Resets the shared tracker so each send starts with the full retry budget.
                retryManager.getTracker().reset();

                // loop until a response is returned or an error is thrown
                while (true) {
                    // The server list is rebuilt on every round, so each retry starts again from
                    // the factory's first server.
                    Iterator<SingleServerRequestFactory> iterator = requestFactory.create().iterator();

                    // The factory must supply at least one server; an empty iterator makes next()
                    // throw NoSuchElementException.
                    SingleServerRequestFactory factory = iterator.next();
                    Request request = factory.create();
                    // attempt to send the request but process any exceptions
                    ServerContentResponse server;
                    try {
                        ContentResponse response = attempt(request);
                        server = new ServerContentResponse(factory, response);
                    } catch (StoragePlatformRequestFailedException exception) {
                        // Only request-failed errors move on to fallback servers; interruption
                        // propagates at once.
                        server = processFallbacks(factory, exception, iterator);
                    }

                    // No response from any server, but a retry is allowed: start over.
                    if (server == null) {
                        // processFallbacks returns null only after a retry slot was granted and
                        // the delay has passed.
                        continue;
                    }
                    // process returns null when a 423/503 got a retry, which sends the loop into a
                    // new round.
                    ContentResponse processed = process(server);
                    if (processed != null) {
                        return processed;
                    }
                }
            }

            /**
             * Sends the request to the server.
             *
             * @param request
             *            the request
             * @return the server's Content-response
             * @throws StoragePlatformRequestInterruptedException
             *             on errors related to interrupted-request-exceptions
             * @throws StoragePlatformRequestFailedException
             *             on errors related to request-failed-exceptions
             */
            ContentResponse attempt(Request request) throws StoragePlatformRequestInterruptedException, StoragePlatformRequestFailedException {
                try {
                    // Checked before every send, including fallbacks, so a cancelled operation
                    // sends no further requests.
                    cancellationCheck.check();
                } catch (InterruptedException e) {
                    throw errorManager.handleRequestInterrupted(request, e);
                }

                String operationName = getOperationName(request);

                RemoteDependencyTelemetry dependencyTelemetry = new RemoteDependencyTelemetry(operationName);

                Instant start = Instant.now();
                try {
                    // Correlation headers are added to the request object itself, so the request
                    // carries them when it is sent.
                    telemetry.getParentId().ifPresent(parentId -> request.header("x-ms-request-root-id", parentId));
                    telemetry.getOperationId().ifPresent(operationId -> request.header("x-ms-request-id", operationId));
                    ContentResponse response = futureResponseListenerService.send(request);
                    int status = response.getStatus();
                    // Success in telemetry needs both a status below 400 and the caller's
                    // verifier; a 2xx that the verifier rejects is still reported as a failure.
                    dependencyTelemetry.setSuccess(status < 400 && expectedVerifier.test(response));
                    dependencyTelemetry.setResultCode(Integer.toString(status));
                    return response;
                } catch (InterruptedException e) {
                    // Each failure kind is converted by the error manager, so that callers see
                    // only the declared storage platform exceptions.
                    throw errorManager.handleRequestInterrupted(request, e);
                } catch (TimeoutException e) {
                    throw errorManager.handleRequestTimeout(request, e);
                } catch (ExecutionException e) {
                    throw errorManager.handleRequestException(request, e);
                } finally {
                    // Executes whether the attempt succeeded or threw, so failed and timed-out
                    // attempts are tracked too.
                    dependencyTelemetry
                            .setDuration(new Duration(java.time.Duration.between(start, Instant.now()).toMillis()));
                    telemetry.trackDependency(dependencyTelemetry);
                }
            }

            /**
             * Process the content-response, and resolve the status.
             *
             * @param unprocessed
             *            the server's unprocessed content response
             * @return the processed content response, or {@code null} if the request should be retried
             * @throws StoragePlatformRequestInterruptedException
             *             on errors related to interrupted-request-exceptions
             * @throws IOException
             *             on i/o failure
             */
            private ContentResponse process(ServerContentResponse unprocessed) throws IOException, StoragePlatformException {
                SingleServerRequestFactory requestFactory = unprocessed.getRequestFactory();
                ContentResponse response = unprocessed.getResponse();
                Request request = response.getRequest();
                try {
                    // If the server is locked (423) or unavailable (503), retry if possible, otherwise resolve the error.
                    int status = response.getStatus();
                    // 423 and 503 are retried on the same server list; a server that answered is
                    // never switched to a fallback because of its status.
                    if (status == HttpStatus.LOCKED_423 || status == HttpStatus.SERVICE_UNAVAILABLE_503) {
                        LOGGER.debug("Server returned status {}: {}", status, response.getReason());
                        if (shouldRetry(requestFactory, request, retryManager)) {
                            return null;
                        } else {
                            // No retries left, so the lock or unavailability is reported as the
                            // final error.
                            throw errorManager.resolve(status, response);
                        }
                    }

                    // If no lock, we continue and compare to expected response.
                    if (expectedVerifier.test(response)) {
                        return response;
                    }
                    // No luck. Response was not what was expected. Throw an error.
                    LOGGER.debug("Server returned status {}: {}", status, response.getReason());
                    throw errorManager.resolve(status, response);
                } catch (InterruptedIOException e) {
                    throw errorManager.handleRequestInterrupted(request, e);
                }
            }

            /**
             * Check if there are any more fallbacks. Return the first successful attempt, else, process the request-failed exception and return null.
             *
             * @param requestFactory
             *            the factory of the first failed request
             * @param exception
             *            the request failed exception
             * @param fallbacks
             *            the fallback servers to try
             * @return a response from a fallback server, or {@code null} if the request should be retried
             * @throws StoragePlatformRequestInterruptedException
             *             on errors related to interrupted-request-exceptions
             * @throws StoragePlatformRequestFailedException
             *             on errors related to request-failed-exceptions
             */
            private ServerContentResponse processFallbacks(SingleServerRequestFactory requestFactory, StoragePlatformRequestFailedException exception,
                    Iterator<SingleServerRequestFactory> fallbacks) throws IOException {
                // Each remaining server is tried once in order, with no delay and without
                // consuming a retry slot.
                while (fallbacks.hasNext()) {
                    SingleServerRequestFactory factory = fallbacks.next();
                    Request request = factory.create();
                    try {
                        return new ServerContentResponse(factory, attempt(request));
                    } catch (StoragePlatformRequestFailedException ex) {
                        // Later failures are attached to the first one, so the final exception
                        // keeps every server's cause.
                        exception.addSuppressed(ex);
                    }
                }
                // done with all fallbacks. No response, and no more fallbacks. Try retry using the original exception.
                attemptRetry(requestFactory, exception);
                return null;
            }

            /**
             * Tries to retry the request. If there are no more attempts, throws exception.
             *
             * @param requestFactory
             *            the first request failed factory
             * @param exception
             *            to use, if no more attempts are possible
             * @throws StoragePlatformRequestInterruptedException
             *             on errors related to interrupted-request-exceptions
             * @throws StoragePlatformRequestFailedException
             *             on errors related to request-failed-exceptions
             */
            private void attemptRetry(SingleServerRequestFactory requestFactory, StoragePlatformRequestFailedException exception)
                    throws StoragePlatformRequestInterruptedException, StoragePlatformRequestFailedException {
                // The error and retry message use the first server's request, because that request
                // is the one the exception holds.
                if (!shouldRetry(requestFactory, exception.getRequest(), retryManager)) {
                    throw exception;
                }
            }

            /**
             * Builds the telemetry operation name from the request method and the sanitized path.
             *
             * @param request
             *            the request
             * @return the operation name
             */
            private String getOperationName(Request request) {
                // The path is sanitized before it is used as the telemetry operation name, e.g.
                // "GET " plus the sanitized path.
                String path = TelemetryPathSanitizer.getSanitizedPath(request.getPath());
                return request.getMethod() + " " + path;
            }

            /**
             * If there is still enough time to retry, this method temporarily sleeps and logs a warning about the retry and returns {@code true} . If it is not
             * possible to retry {@code false} is returned and no temporary sleep is performed.
             *
             * @param requestFactory
             *            the factory supplying the error context
             * @param request
             *            the current request used
             * @param retryManager
             *            the retry manager used to determine if there is time to wait and retry
             * @return {@code true} if another retry should be attempted, {@code false} otherwise
             * @throws StoragePlatformRequestInterruptedException
             *             if the action was interrupted due to cancellation
             */
            private boolean shouldRetry(SingleServerRequestFactory requestFactory, @Nonnull final Request request, @Nonnull final RetryManager retryManager)
                    throws StoragePlatformRequestInterruptedException {

                RetryTracker tracker = retryManager.getTracker();
                // The slot is consumed before the cancellation check, so a cancelled retry still
                // uses up budget.
                boolean retry = tracker.acquire();
                if (!retry) {
                    return false;
                }
                try {
                    cancellationCheck.check();
                } catch (InterruptedException e) {
                    throw errorManager.handleRequestInterrupted(request, e);
                }

                try {
                    // The warning shows the delay in whole seconds, rounded down, so a 1500 ms
                    // delay reads as 1 second.
                    LOGGER.warn(getErrorMessage(requestFactory) + " - "
                            + strRes.format("connection.will.be.retried.in.0.seconds", TimeUnit.MILLISECONDS.toSeconds(retryManager.getRetryDelayInMillis()),
                                    tracker.getRetryCount(), tracker.getRetryTotal()));
                    retryManager.delay();
                    return true;
                } catch (InterruptedIOException ex) {
                    throw errorManager.handleRequestInterrupted(request, ex);
                }
            }
        }
    }
}
