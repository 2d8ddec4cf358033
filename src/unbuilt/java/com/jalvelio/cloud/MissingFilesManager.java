package com.jalvelio.cloud;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;
import com.microsoft.applicationinsights.telemetry.Duration;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.time.Instant;
import java.util.OptionalInt;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements calls to the Missing-Files-Endpoint in the StoragePlatform.
 */
class MissingFilesManager {
    public static final Logger LOGGER = LoggerFactory.getLogger(MissingFilesManager.class);

    private final StoragePlatformClient client;
    private final ErrorManager errorManager;
    private final StringResource strRes;

    /**
     * Constructor.
     * 
     * @param client
     *            a storage platform client
     * @param errorManager
     *            the error manager
     * @param strRes
     *            string resources
     */
    MissingFilesManager(StoragePlatformClient client, ErrorManager errorManager, @Nonnull StringResource strRes) {
        // Only strRes is checked here; client and errorManager are stored as given and first used
        // when a request is sent or an error is resolved.
        Preconditions.checkNotNull(strRes, "strRes");
        this.client = client;
        this.errorManager = errorManager;
        this.strRes = strRes;
    }

    /**
     * If there is still enough time to retry, this method temporarily sleeps and logs a warning about the retry and returns {@code true} . If it is not
     * possible to retry {@code false} is returned and no temporary sleep is performed.
     *
     * @param request
     *            the current request used, used for logging
     * @param retryManager
     *            the retry manager used to determine if there is time to wait and retry
     * @param retryMsg
     *            the warning message if the retry happens
     * @param strRes
     *            the string resources to format retry time messages
     * @return {@code true} if another retry should be attempted, {@code false} otherwise
     * @throws StoragePlatformRequestInterruptedException
     *             if the action was interrupted due to cancellation
     */
    private static boolean shouldRetry(Request request, RetryManager retryManager, String retryMsg, @Nonnull StringResource strRes)
            throws StoragePlatformRequestInterruptedException {

        // The tracker belongs to the retry manager, so every caller sharing that manager draws on
        // the same retry budget.
        RetryTracker tracker = retryManager.getTracker();
        // acquire() consumes one retry slot when it returns true; a false result means the budget
        // is used up and no delay happens.
        boolean retry = tracker.acquire();
        if (retry) {
            try {
                // if we can retry, log why we are retrying and the retry counts
                // and temporarily wait
                LOGGER.warn(retryMsg + " - "
                        + strRes.format("connection.will.be.retried.in.0.seconds", TimeUnit.MILLISECONDS.toSeconds(retryManager.getRetryDelayInMillis()),
                                tracker.getRetryCount(), tracker.getRetryTotal()));
                // Blocks for the configured retry delay; an interruption or cancellation during
                // the wait ends the whole operation rather than counting as a failed attempt.
                retryManager.delay();
            } catch (InterruptedIOException ex) {
                throw new StoragePlatformRequestInterruptedException(request, ex);
            }
        }
        return retry;
    }

    /**
     * Reads the entire stream into memory as UTF-8 and closes it through the reader, so the stream
     * cannot be read again afterwards.
     */
    static String stringFromStream(InputStream inputStream) throws IOException {
        try (Reader reader = new InputStreamReader(inputStream, Charset.forName("UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[1024];
            int len;
            // Reads in 1024-char chunks until end of stream; an empty body yields an empty string.
            while ((len = reader.read(buf)) != -1) {
                sb.append(buf, 0, len);
            }
            return sb.toString();
        }
    }

    /**
     * Gets the list of missing files, i.e. files for which no file content exists, from the storage platform.
     * <p>
     * Constructs the <code>StoragePlatformClient.GET(..)</code> and sends it to the server. If there are any problems, it retries using the given retry
     * manager.
     * <p>
     * If there are problems, i.e. no retries left or an {@link InterruptedException}, these errors are wrapped into a
     * {@link StoragePlatformRequestFailedException} or a
     * {@link StoragePlatformRequestInterruptedException} and rethrown.
     *
     * @param uri
     *            URI for requesting a list of missing files
     * @param retryManager
     *            a retry manager that may carry out retries
     * @param credentials
     *            auth credentials used to authenticate the call
     * @param telemetry
     *            telemetry session
     * @return a list of missing files, an empty list if all files are present
     * @throws StoragePlatformRequestFailedException
     *             if the server access failed
     * @throws StoragePlatformRequestInterruptedException
     *             if the call is interrupted
     * @throws IOException
     *             if i/o exceptions occur
     */
    RangeList getMissingFiles(String uri, RetryManager retryManager, Credentials credentials, TelemetrySession telemetry)
            throws IOException, StoragePlatformException {
        Preconditions.checkNotNull(uri, "uri");
        Preconditions.checkNotNull(retryManager, "retryManager");
        // reset the retry count for this call
        retryManager.getTracker().reset();

        final String retryReasonMsg = strRes.getString("could.not.get.missing.files.from.storageserver");
        String operationName = HttpMethod.GET + " " + uri;

        // loop until a result is returned or an error is thrown
        while (true) {
            // A fresh telemetry record per attempt, so each retry is reported as its own
            // dependency call.
            RemoteDependencyTelemetry dependencyTelemetry = new RemoteDependencyTelemetry(operationName);

            // without credentials, send a bare request
            Request request;
            // With credentials the client's GET is used; with null credentials a bare GET is built
            // instead.
            if (credentials != null) {
                request = client.GET(uri, credentials).header(HttpHeader.ACCEPT, "application/octet-stream");
            } else {
                request = client.bareRequest(HttpMethod.GET, uri).header(HttpHeader.ACCEPT, "application/octet-stream");
            }

            // Correlation headers are attached only when the session has the ids, so requests
            // without a telemetry context go out without them.
            telemetry.getParentId().ifPresent(parentId -> request.header("x-ms-request-root-id", parentId));
            telemetry.getOperationId().ifPresent(operationId -> request.header("x-ms-request-id", operationId));

            Instant start = Instant.now();
            try {
                // Send async and get response. Run time is bounded by the connection timeout.
                InputStreamResponseListener listener = new InputStreamResponseListener();
                request.send(listener);
                // Waits only for the response headers, up to the client's connection timeout in
                // milliseconds; the body is read afterwards from the listener's stream and is not
                // bounded by this timeout.
                Response response = listener.get(client.getConnectionTimeout(), TimeUnit.MILLISECONDS);
                int status = response.getStatus();
                // Only 200 and 204 count as success in telemetry, even though 404 is also treated
                // as "no missing files" below.
                dependencyTelemetry.setSuccess(status == HttpStatus.OK_200 || status == HttpStatus.NO_CONTENT_204);
                dependencyTelemetry.setResultCode(Integer.toString(status));
                // 423 is the only status that is retried; when a retry is granted, control falls
                // out of the try and the loop sends a new request.
                if (status == HttpStatus.LOCKED_423) {
                    // locked, maybe successful if we retry...try to retry, and if possible go through loop again
                    // otherwise throw the error
                    if (!shouldRetry(request, retryManager, retryReasonMsg, strRes)) {
                        // The body is read so the error resolver gets the server's message text.
                        throw errorManager.resolve(status, response.getReason(), stringFromStream(listener.getInputStream()));
                    }
                    listener.getInputStream().close();
                } else if (status == HttpStatus.OK_200) {
                    // The body is parsed as a range list; the lambda passed here always yields an
                    // empty OptionalInt.
                    RangeList rangeList = RangeList.fromStream(listener.getInputStream(), (input) -> OptionalInt.empty());
                    LOGGER.debug(String.format("Storage Platform list of missing files: '%s'", rangeList.asString()));
                    return rangeList;
                } else if (status == HttpStatus.NO_CONTENT_204 || status == HttpStatus.NOT_FOUND_404) {
                    // no content or not found: no missing files
                    final RangeList emptyRange = new RangeList();
                    LOGGER.debug(String.format("Storage Platform has no missing files"));
                    return emptyRange;
                } else {
                    // Any other status, 2xx or not, becomes an error from the error manager with
                    // no retry.
                    throw errorManager.resolve(status, response.getReason(), stringFromStream(listener.getInputStream()));
                }

            } catch (InterruptedException e) {
                // Interruption while waiting for the response is never retried; it aborts the call
                // at once.
                throw new StoragePlatformRequestInterruptedException(request, e);
            } catch (ExecutionException | TimeoutException | IOException e) {
                // Timeouts, execution failures and I/O errors, including those while reading a
                // body, share the retry budget with 423 responses.
                if (!shouldRetry(request, retryManager, retryReasonMsg, strRes)) {
                    throw new StoragePlatformRequestFailedException(request, e);
                }
            } finally {
                // Runs on every path (return, throw or retry), so each attempt is recorded exactly
                // once, with its wall-clock duration in milliseconds.
                dependencyTelemetry.setDuration(new Duration(java.time.Duration.between(start, Instant.now()).toMillis()));
                telemetry.trackDependency(dependencyTelemetry);
            }
        }
    }
}
