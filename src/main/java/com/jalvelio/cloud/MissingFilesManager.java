/*
 * Downloads the list of files the storage platform is missing as a RangeList by streaming a GET
 * response. getMissingFiles loops, building a fresh request and telemetry record for each attempt.
 * Lock, rate-limit and transport failures go through shouldRetry, which asks the RetryManager's
 * tracker for another attempt and waits before the next pass. Other error statuses become
 * StoragePlatformExceptions through ErrorManager, and each attempt is reported to the
 * TelemetrySession.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;
import com.microsoft.applicationinsights.telemetry.Duration;
import com.microsoft.applicationinsights.telemetry.RemoteDependencyTelemetry;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.OptionalInt;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get a listing of missing files on a storage server.
 */
public class MissingFilesManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(MissingFilesManager.class);
	/**
	 * Sent as the Accept header on every listing request.
	 */
	private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
	private final StoragePlatformClient client;
	private final ErrorManager errorManager;
	private final StringResource strRes;

	/**
	 * @param client The {@link StoragePlatformClient} to use.
	 * @param errorManager An {@link ErrorManager}
	 * @param strRes The string resource.
	 */
	MissingFilesManager(StoragePlatformClient client, ErrorManager errorManager,
			@Nonnull StringResource strRes) {
		Preconditions.checkNotNull(strRes, "strRes");
		
		this.client = client;
		this.errorManager = errorManager;
		this.strRes = strRes;
	}

	/**
	 * Returns true only after the tracker grants another attempt and the delay has passed; the
	 * delay uses the Retry-After field when given, and callers pass null for transport failures.
	 * False leaves the caller to throw.
	 */
	private static boolean shouldRetry(Request request, HttpField retryAfterHeader, RetryManager retryManager,
			String retryMsg, @Nonnull StringResource strRes)
			throws StoragePlatformRequestInterruptedException {
		RetryTracker tracker = retryManager.getTracker();
		boolean retry = tracker.acquire();
		if (retry) {
			try {
				RetryManager.RetryDelay retryDelay = retryManager.getDelay(retryAfterHeader);
				LOGGER.warn("{} - {}", retryMsg,
						strRes.format("connection.will.be.retried.in.0.seconds",
								retryDelay.getDelay(TimeUnit.SECONDS), tracker.getRetryCount(), tracker.getRetryTotal()));
				// Blocks the calling thread; an interrupt during the wait becomes
				// StoragePlatformRequestInterruptedException for this request.
				retryDelay.delay();
			} catch (InterruptedIOException ex) {
				throw new StoragePlatformRequestInterruptedException(request, ex);
			}
		}
		return retry;
	}

	/**
	 * Decodes the whole stream as UTF-8 and closes it through try-with-resources even when reading
	 * fails; an empty stream gives an empty string.
	 */
	static String stringFromStream(InputStream inputStream)
			throws IOException {
		try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[1024];
			int len;
			while ((len = reader.read(buf)) != -1) {
				sb.append(buf, 0, len);
			}
			return sb.toString();
		}
	}

	/**
	 * Fetch a listing of files the Storage Platform requests using a streaming approach.
	 * @param uri The URI to request the listing from.
	 * @param retryManager A {@link RetryManager}.
	 * @param credentials The user's {@link Credentials}.
	 * @param telemetry A {@link TelemetrySession}.
	 * @return a {@link RangeList} object
	 * @throws StoragePlatformException if an exception occurred.
	 * @throws IOException 
	 */
	RangeList getMissingFiles(final String uri, RetryManager retryManager,
			Credentials credentials, TelemetrySession telemetry)
			throws IOException, StoragePlatformException {
		Preconditions.checkNotNull(uri, "uri");
		Preconditions.checkNotNull(retryManager, "retryManager");
		
		// Reset so the retry budget counts only this call's attempts.
		retryManager.getTracker().reset();
		String retryReasonMsg = strRes.getString("could.not.get.missing.files.from.storageserver");
		String operationName = HttpMethod.GET + " " + uri;
		// Runs until a return or throw; each continue starts a new attempt with a new request.
		do {
			RemoteDependencyTelemetry dependencyTelemetry = new RemoteDependencyTelemetry(operationName);
			Request request;
			// Without credentials, bareRequest sends the request with no credentials applied.
			if (credentials!= null) {
				request = client.GET(uri, credentials).headers(h -> h.put(HttpHeader.ACCEPT, APPLICATION_OCTET_STREAM));
			} else {
				request = client.bareRequest(HttpMethod.GET, uri).headers(
						h -> h.put(HttpHeader.ACCEPT, APPLICATION_OCTET_STREAM));
			}
			// The session's parent and operation ids are added as headers only when present.
			telemetry.getParentId().ifPresent(parentId -> request.headers(h -> h.put("x-ms-request-root-id", parentId)));
			telemetry.getOperationId().ifPresent(operationId -> request.headers(h -> h.put("x-ms-request-id", operationId)));
			Instant start = Instant.now();
			try {
				InputStreamResponseListener listener = new InputStreamResponseListener();
				request.send(listener);
				// Waits only for the response headers, up to the client's connection timeout in
				// milliseconds; the body is read afterwards from the listener's stream.
				Response response = listener.get(client.getConnectionTimeout(), TimeUnit.MILLISECONDS);
				int status = response.getStatus();
				// A 404 is recorded as unsuccessful even though it returns an empty list below.
				dependencyTelemetry.setSuccess(status == 200 || status == 204);
				dependencyTelemetry.setResultCode(Integer.toString(status));
				switch (status) {
				case HttpStatus.LOCKED_423:
				case HttpStatus.TOO_MANY_REQUESTS_429:
					HttpField retryAfter = response.getHeaders().getField(HttpHeader.RETRY_AFTER);
					// The body is read before deciding on a retry so its text can reach
					// ErrorManager once retries run out: a 423 then yields AccountLockedException
					// and a 429 an UnknownStoragePlatformException.
					String body = stringFromStream(listener.getInputStream());
					if (shouldRetry(request, retryAfter, retryManager, retryReasonMsg, strRes)) {
						// retry
						continue;
					}
					throw errorManager.resolve(status, response.getReason(), body);
				case HttpStatus.OK_200:
					// An IOException from parsing is caught below and retried like a transport
					// failure.
					RangeList rangeList = RangeList.fromStream(listener.getInputStream(), input -> OptionalInt.empty());
					LOGGER.debug("Storage Platform list of missing files: '{}'", rangeList.asString());
					return rangeList;
				// Both statuses mean nothing is missing.
				case HttpStatus.NO_CONTENT_204:
				case HttpStatus.NOT_FOUND_404:
					LOGGER.debug("Storage Platform has no missing files");
					return new RangeList();
				default:
					// Other statuses are resolved by ErrorManager; for example a 401 gives
					// UnauthorizedException with the body text, or the reason when the body is
					// empty.
					throw errorManager.resolve(status, response.getReason(), stringFromStream(listener.getInputStream()));
				}
			} catch (InterruptedException e) {
				throw new StoragePlatformRequestInterruptedException(request, e);
			} catch (ExecutionException |TimeoutException |IOException e) {
				// No Retry-After field exists here; when the tracker refuses, the original failure
				// is wrapped with the request.
				if (shouldRetry(request, null, retryManager, retryReasonMsg, strRes)) {
					continue;
				}
				throw new StoragePlatformRequestFailedException(request, e);
			} finally {
				// Runs on every exit, including continue, so each attempt is tracked once; for
				// example a 429 then a 200 yields two dependencies, the first unsuccessful with
				// result code 429.
				dependencyTelemetry.setDuration(new Duration(java.time.Duration.between(start, Instant.now()).toMillis()));
				telemetry.trackDependency(dependencyTelemetry);
			}
		} while (true);
	}
}
