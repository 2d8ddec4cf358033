package com.jalvelio.cloud;

import com.google.common.base.Preconditions;
import com.microsoft.applicationinsights.telemetry.Duration;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.SeekableByteChannel;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for managers of collection entities.
 */
class AbstractEntityManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractEntityManager.class);

    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    /**
     * Collection ID.
     */
    private final String collectionId;

    /**
     * Error manager.
     */
    private final ErrorManager errorManager;

    /**
     * HTTP request manager.
     */
    private final RequestManager requestManager;

    /**
     * Storage platform client.
     */
    private final StoragePlatformClient client;

    private final TransportKeyManager.Collection transportKeyManager;

    /**
     * A service for creating sessions.
     */
    private final SessionCreatorService sessionCreatorService;

    /**
     * Creates a collection manager.
     *
     * @param collectionId        the collection ID
     * @param client              the SP client
     * @param errorManager        the error manager
     * @param requestManager      the request manager
     * @param transportKeyManager the transport key manager
     */
    AbstractEntityManager(
            String collectionId,
            StoragePlatformClient client,
            ErrorManager errorManager,
            RequestManager requestManager,
            TransportKeyManager transportKeyManager) {
        this.collectionId = collectionId;
        this.client = client;
        this.errorManager = errorManager;
        this.requestManager = requestManager;
        // Sessions are created through the same request manager, so they share its retry and error
        // handling.
        this.sessionCreatorService = new SessionCreatorService(requestManager);
        // The transport key manager is narrowed to this collection once, so every key lookup below
        // is scoped to collectionId.
        this.transportKeyManager = transportKeyManager.forCollection(collectionId);
    }

    /**
     * Returns the entity ID for a specified entity date.
     *
     * @param entityDateInSeconds an entity date in seconds since the Epoch
     * @return the entity ID that represents an entity date
     */
    String getEntityId(long entityDateInSeconds) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; the
        // pattern is ISO 8601 in UTC, so 0 gives "1970-01-01T00:00:00Z" and 86400 gives
        // "1970-01-02T00:00:00Z".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Seconds are scaled to milliseconds for Date; values beyond about 9.2e15 seconds overflow
        // the long multiplication.
        return dateFormat.format(new Date(entityDateInSeconds * 1000));
    }

    /**
     * Returns the HTTP request path for the specified collection.
     *
     * @return the STS request path for the specified collection
     */
    private String getCollectionPath() {
        return "/client/" + collectionId;
    }

    /**
     * Returns the HTTP request path for the specified entity date.
     *
     * @param entityDateInSeconds the entity date in seconds since the Epoch
     * @return the STS request path for the specified entity date
     */
    String getEntityPath(long entityDateInSeconds) {
        String entityId = getEntityId(entityDateInSeconds);
        // Same prefix as getCollectionPath with the entity ID appended, e.g.
        // "/client/abc/1970-01-01T00:00:00Z".
        return "/client/" + collectionId + '/' + entityId;
    }

    /**
     * Returns a collection of entities.
     *
     * @param credentials  SP user credentials
     * @param entityType   entity type
     * @param retryManager retry manager
     * @return the collection of entities
     */
    <T> List<T> getEntityList(
            final AccountCredentials credentials, Class<T> entityType, String contextErrorKey,
            RetryManager retryManager,
            CancellationCheck cancellationCheck,
            final boolean finalizePending,
            TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException {
        SingleServerRequestFactory sendRequestFn =
                new SingleServerRequestFactory() {
                    @Override
                    public Request create() {
                        // A fresh request is built on every retry, because a sent Jetty request
                        // cannot be resent.
                        String path = getCollectionPath();
                        if (finalizePending) path += "?finalizePending=true";
                        return client.GET(path, credentials)
                                .headers(fields ->
                                        fields.add(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));
                    }

                    @Override
                    public String getContextErrorKey() {
                        return contextErrorKey;
                    }

                    @Override
                    public String[] getContextErrorArguments() {
                        return new String[]{client.getHost()};
                    }
                };

        // Any status is accepted here so the status check below, not the retry loop, decides how
        // non-200 replies are reported.
        ContentResponse response = requestManager.sendRequestWithRetries(
                sendRequestFn, RequestManager.ANY_STATUS_CODE, retryManager, cancellationCheck, telemetrySession);

        int status = response.getStatus();
        if (status == HttpStatus.OK_200) {
            return client.parseJsonEntityList(response, entityType);

        } else {
            // Every status other than 200 becomes an exception; an empty list is only returned
            // when the body parses to one.
            throw errorManager.resolve(status, response);
        }
    }

    /**
     * Returns the transport key.
     *
     * @param credentials         SP user credentials
     * @param entityDateInSeconds the entity date in seconds since the Epoch
     * @param retryManager        retry manager
     * @param cancellationCheck   cancellation check
     * @return the transport key
     */
    public byte[] getTransportKey(
            AccountCredentials credentials,
            long entityDateInSeconds,
            RetryManager retryManager,
            CancellationCheck cancellationCheck,
            TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        String entityId = getEntityId(entityDateInSeconds);
        // Keys are looked up by the formatted entity ID, so two dates within the same second map
        // to the same key.
        return transportKeyManager.getTransportKeyFromClient(
                entityId, credentials, retryManager, cancellationCheck, telemetrySession);
    }

    /**
     * Downloads a layout file for the specified collection with the specified entity date.
     *
     * @param credentials         SP user credentials
     * @param entityDateInSeconds the entity date in seconds since the Epoch
     * @return the layout file data
     */
    public byte[] downloadLayout(AccountCredentials credentials, long entityDateInSeconds,
                                 TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        String path = getEntityPath(entityDateInSeconds) + "/layout";
        Request request = client
                .GET(path, credentials)
                .headers(fields -> fields.add(HttpHeader.ACCEPT, APPLICATION_OCTET_STREAM));
        // Sent once, without a retry manager, unlike getEntityList and delete.
        ContentResponse response = client.send(errorManager, request, telemetrySession);

        int status = response.getStatus();
        if (status == HttpStatus.OK_200) {
            return response.getContent();

        } else {
            // Resolve the failure.
            throw errorManager.resolve(status, response);
        }
    }

    /**
     * Conditionally downloads a layout file for the specified collection with the specified entity date.
     *
     * @param credentials         SP user credentials
     * @param entityDateInSeconds the entity date in seconds since the Epoch
     * @param ifModifiedSince     modification timestamp
     * @return layout data or no data (<code>If-Modified-Since</code>)
     */
    public Optional<byte[]> downloadLayout(
            AccountCredentials credentials, long entityDateInSeconds, String ifModifiedSince,
            TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        String path = getEntityPath(entityDateInSeconds) + "/layout";
        Request request = client
                .GET(path, credentials)
                .headers(
                        fields -> fields.add(HttpHeader.ACCEPT, APPLICATION_OCTET_STREAM)
                                .add(HttpHeader.IF_MODIFIED_SINCE, ifModifiedSince));
        ContentResponse response = client.send(errorManager, request, telemetrySession);

        int status = response.getStatus();
        if (status == HttpStatus.OK_200) {
            return Optional.of(response.getContent());
        } else if (status == HttpStatus.NOT_MODIFIED_304) {
            // A 304 means the caller's copy is current, so no data is returned rather than an
            // error raised.
            return Optional.empty();
        } else {
            // Resolve the failure.
            throw errorManager.resolve(status, response);
        }
    }

    /**
     * Returns the size of the specified version's index.
     *
     * @param credentials         SP user credentials
     * @param entityDateInSeconds the entity date in seconds since the Epoch
     * @param indexId             the index ID
     * @return the index size
     */
    public Long getIndexSize(AccountCredentials credentials, long entityDateInSeconds, UUID indexId,
                             TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        String path = getEntityPath(entityDateInSeconds) + "/" + indexId.toString();

        // Asynchronously complete the response future.
        CountDownLatch responseLatch = new CountDownLatch(1);
        // The response and failure are handed from Jetty's callback threads to this thread; the
        // latch orders the writes before the reads.
        AtomicReference<Response> responseResult = new AtomicReference<>();
        AtomicReference<Throwable> failureResult = new AtomicReference<>();

        // Create a request so that we can do more than just send the request and wait for the final
        // response (we want header responses for this).
        Request request = client.HEAD(path, credentials)
                .headers(fields -> fields.add(HttpHeader.ACCEPT, APPLICATION_OCTET_STREAM));
        request
                .onResponseHeaders(response -> {
                    responseResult.set(response);
                    responseLatch.countDown();
                })
                // Release the latch also when the request fails before any headers arrive.
                .send(result -> {
                    // The completion callback also counts down; on success the latch is already at
                    // zero, so this second call has no effect.
                    failureResult.set(result.getFailure());
                    responseLatch.countDown();
                });

        // Wait for the latch to countdown.
        await(responseLatch);

        // Get the response result.
        Response response = responseResult.get();
        // No headers means the request failed first, so the stored failure is reported as the
        // cause.
        if (response == null) {
            throw new IOException(failureResult.get());
        }

        // Read the HTTP status.
        int status = response.getStatus();

        // Check the HTTP status.
        if (status != HttpStatus.OK_200) {
            throw errorManager.resolve(status, response.getReason(), null);
        }

        // Read the content length.
        String contentLengthText = response.getHeaders().get(HttpHeader.CONTENT_LENGTH);
        // A 200 without Content-Length is treated as a broken state rather than a zero size.
        Preconditions.checkState(contentLengthText != null, "Content length required.");

        // A non-numeric header value throws NumberFormatException.
        return Long.parseLong(contentLengthText);
    }

    /**
     * Downloads an index from a SP service.
     *
     * @param credentials         SP user credentials
     * @param entityDateInSeconds the entity date in seconds since the Epoch
     * @param indexId             the index ID
     * @param progressCallback    the progress callback
     * @param channel             the channel where data is written
     * @param cancellationCheck   the cancellation check
     */
    public void downloadIndex(final AccountCredentials credentials, long entityDateInSeconds,
                              UUID indexId,
                              final ProgressCallback progressCallback, final SeekableByteChannel channel,
                              CancellationCheck cancellationCheck,
                              TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        String path = getEntityPath(entityDateInSeconds) + "/" + indexId.toString();
        download(credentials, path,
                progressCallback, channel,
                cancellationCheck, telemetrySession);
    }

    /**
     * Downloads data from a SP service.
     *
     * @param credentials       SP user credentials
     * @param path              the request path
     * @param progressCallback  the progress callback
     * @param channel           the channel where data is written
     * @param cancellationCheck the cancellation check
     */
    protected void download(
            AccountCredentials credentials,
            String path,
            final ProgressCallback progressCallback,
            final SeekableByteChannel channel,
            CancellationCheck cancellationCheck,
            TelemetrySession telemetry)
            throws IOException, StoragePlatformException {
        // Taken before the request is built so the reported duration covers the whole exchange.
        Instant start = Instant.now();

        Request request = client
                .GET(path, credentials)
                .headers(fields -> fields.add(HttpHeader.ACCEPT, APPLICATION_OCTET_STREAM));

        RemoteDependencyTelemetry dependencyTelemetry = new RemoteDependencyTelemetry(path);
        // The parent and operation IDs are forwarded as headers so the server side can correlate
        // with this telemetry.
        telemetry.getParentId()
                .ifPresent(parentId -> request.headers(fields -> fields.add("x-ms-request-root-id", parentId)));
        telemetry.getOperationId()
                .ifPresent(operationId -> request.headers(fields -> fields.add("x-ms-request-id", operationId)));

        // Asynchronously complete the response future.
        CountDownLatch completedLatch = new CountDownLatch(1);
        AtomicReference<Result> completedResult = new AtomicReference<>();
        AtomicReference<IOException> contentFailureRef = new AtomicReference<>();

        request
                .onResponseHeaders(response -> {
                    if (response.getHeaders().contains(HttpHeader.CONTENT_LENGTH)) {
                        HttpField field = response.getHeaders().getField(HttpHeader.CONTENT_LENGTH);
                        // The total is reported only when the server sends a length; chunked
                        // responses give progress without a total.
                        progressCallback.total(field.getLongValue());
                    }
                })
                .onResponseContent((response, content) -> {
                    try {
                        // A single write may not drain the buffer, so writing repeats until
                        // nothing remains.
                        while (content.remaining() > 0) {
                            int remaining = content.remaining();
                            channel.write(content);
                            // Progress is the number of bytes consumed by this write, e.g. 8192
                            // remaining before and 0 after reports 8192.
                            progressCallback.progress(remaining - content.remaining());
                            try {
                                cancellationCheck.check();
                            } catch (Exception ex) {
                                // Cancellation aborts the request, which surfaces as a request or
                                // response failure in the result below.
                                request.abort(ex);
                            }
                        }
                    } catch (IOException ex) {
                        // Write errors cannot be thrown from the callback, so they are kept and
                        // rethrown after completion.
                        contentFailureRef.set(ex);
                    }
                })
                .send(completed -> {
                    completedResult.set(completed);
                    completedLatch.countDown();
                });

        // Waits for full completion, unlike getIndexSize which only waits for headers.
        await(completedLatch);

        Result result = completedResult.get();
        Throwable requestFailure = result.getRequestFailure();
        Throwable responseFailure = result.getResponseFailure();
        IOException contentFailure = contentFailureRef.get();

        // Duration is recorded before the outcome is checked, so failed downloads are timed too.
        dependencyTelemetry.setDuration(
                new com.microsoft.applicationinsights.telemetry.Duration(
                        java.time.Duration.between(start, Instant.now()).toMillis()));

        try {
            // Failures are checked in order request, response, content; only the first found is
            // thrown.
            if (requestFailure != null) {
                if (requestFailure instanceof IOException) {
                    throw (IOException) requestFailure;
                }
                throw new IOException(requestFailure);

            } else if (responseFailure != null) {
                if (responseFailure instanceof IOException) {
                    throw (IOException) responseFailure;
                }
                throw new IOException(responseFailure);

            } else if (contentFailure != null) {
                throw contentFailure;
            }

            Response responseStatus = result.getResponse();
            int status = responseStatus.getStatus();
            if (status == HttpStatus.OK_200) {
                // We are done.

            } else {
                // Resolve the failure.
                throw errorManager.resolve(status, responseStatus.getReason(), null);
            }
        } finally {
            // Computed again here because the finally block also runs after the throws above;
            // result.getResponse() is only reached when no failure occurred.
            boolean success =
                    requestFailure == null
                            && responseFailure == null
                            && contentFailure == null
                            && result.getResponse().getStatus() == HttpStatus.OK_200;

            dependencyTelemetry.setSuccess(success);
            if (success) {
                // The result code is only set on success; failures leave it unset.
                dependencyTelemetry.setResultCode(Integer.toString(HttpStatus.OK_200));
            }
            telemetry.trackDependency(dependencyTelemetry);
        }
    }

    /**
     * Converts interruption into InterruptedIOException so callers only handle IOException; the
     * interrupted exception is kept as the cause.
     */
    private void await(CountDownLatch completedLatch) throws InterruptedIOException {
        // Wait for the response latch to countdown.
        try {
            completedLatch.await();
        } catch (InterruptedException ex) {
            // Report the interruption as an I/O error.
            InterruptedIOException interruptedIOException = new InterruptedIOException();
            interruptedIOException.initCause(ex);
            throw interruptedIOException;
        }
    }

    /**
     * Deletes a collection entity.
     *
     * @param credentials         SP user credentials
     * @param entityDateInSeconds the entity date in seconds since the Epoch
     * @param retryManager        retry manager
     * @param cancellationCheck   cancellation check
     */
    void delete(
            final AccountCredentials credentials,
            final long entityDateInSeconds,
            String contextErrorKey,
            RetryManager retryManager,
            CancellationCheck cancellationCheck,
            TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        SingleServerRequestFactory sendRequestFn =
                new SingleServerRequestFactory() {
                    @Override
                    public Request create() {
                        // The path is recomputed for each retry attempt.
                        return client.DELETE(getEntityPath(entityDateInSeconds), credentials);
                    }

                    @Override
                    public String getContextErrorKey() {
                        return contextErrorKey;
                    }

                    @Override
                    public String[] getContextErrorArguments() {
                        return new String[]{client.getHost()};
                    }
                };

        // Only 204 counts as success for a delete; the response is not used.
        requestManager.sendRequestWithRetries(
                sendRequestFn, RequestManager.NO_CONTENT_204, retryManager, cancellationCheck, telemetrySession);
    }

    /**
     * Creates a session.
     *
     * @param credentials       SP user credentials
     * @param type              session type
     * @param parameters        session parameters
     * @param retryManager      retry manager
     * @param cancellationCheck cancellation check
     * @return the session
     * @throws IOException            if an I/O error has occurred
     * @throws StoragePlatformException if an SP error has occurred
     */
    Session createSession(
            final AccountCredentials credentials,
            final String type,
            final String parameters,
            RetryManager retryManager,
            CancellationCheck cancellationCheck,
            TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {

        Session session =
                sessionCreatorService.createSession(
                        client, credentials, type, parameters,
                        retryManager, cancellationCheck, telemetrySession);

        // The session is logged only after creation succeeded; failures propagate from the creator
        // service.
        LOGGER.debug("Created session '{}' for account '{}'", session.getId(), credentials.getAccountId());
        return session;
    }
}
