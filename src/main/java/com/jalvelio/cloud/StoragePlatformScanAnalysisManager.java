package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.scan.ScanAnalysisQuery;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoragePlatformScanAnalysisManager {

    /**
     * These codes are sent in the results payload to tell success from failure.
     */
    private enum ScanResultType {
        SUCCESS(1),
        FAILED(2);

        private final int code;
        private ScanResultType(int code) {
            this.code = code;
        }
        public int getCode() {
            return code;
        }
    }

    private static final Logger LOGGER =
            LoggerFactory.getLogger(StoragePlatformScanAnalysisManager.class);

    private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";

    private final StringResource strRes;
    private final RequestManager requestManager;
    private final StorageServerClient storageServerClient;
    private final AccountCredentials credentials;

    /**
     * Constructs a StoragePlatformScanAnalysisManager.
     *
     * @param strRes - string resource for locale specific display strings
     * @param requestManager - to make calls to storage platforms
     * @param storageServerClient - to construct calls to secondary storage platforms
     * @param credentials - account credentials for HTTP Basic authentication
     */
    public StoragePlatformScanAnalysisManager(
            StringResource strRes,
            RequestManager requestManager,
            StorageServerClient storageServerClient,
            AccountCredentials credentials) {
        this.strRes = strRes;
        this.requestManager = requestManager;
        this.storageServerClient = storageServerClient;
        this.credentials = credentials;
    }

    /**
     * Returns account ID.
     * @return the account ID as a string
     */
    public String accountId() {
        return credentials.getAccountId().toString();
    }

    /**
     * Submits the results for a scan query back to the platform.
     *  @param scanId unique id for the targeted scan
     * @param queryId id of the executed query
     * @param result non-null query result
     * @param duration time the query took to execute
     */
    public void submitQueryResults(String scanId, String queryId, Object result, Long duration) {
        // The scan ID has to be a timestamp in yyyyMMddHHmmss form. An unparsable ID throws here,
        // before the try block, so the exception reaches the caller.
        SingleServerRequestFactory sendRequestFn =  getRequestFunction(storageServerClient, scanId, queryId, ScanResultType.SUCCESS, duration, result);

        try {
            LOGGER.debug("Submitting results for scan {}", scanId);

            // The call is made once with retries disabled, and only 200 or 204 counts as success.
            this.requestManager.sendRequestWithRetries(
                    sendRequestFn,
                    RequestManager.OK_200_OR_NO_CONTENT_204_CODE,
                    RetryManager.disabled(),
                    CancellationCheck.DISABLED,TelemetrySession.NO_OP);

        } catch (IOException | StoragePlatformException ex) {
            LOGGER.error(this.strRes.format("storage.platform.scan.results.error.0", scanId), ex);
        }
    }

    /**
     * Reports to the platform that a scan query could not be run; the message takes the place of
     * the result. Failures to report are logged, not thrown, as for results.
     *
     * @param queryId id of the query that failed
     * @param scanId unique id for the targeted scan
     * @param message why the query failed
     * @param duration time spent on the query before it failed
     */
    public void failQuery(String queryId, String scanId, String message, long duration) {
        SingleServerRequestFactory sendRequestFn = getRequestFunction(storageServerClient, scanId, queryId, ScanResultType.FAILED, duration, message);

        try {
            LOGGER.debug("Submitting failure of query {} for scan {}", queryId, scanId);

            this.requestManager.sendRequestWithRetries(
                    sendRequestFn,
                    RequestManager.OK_200_OR_NO_CONTENT_204_CODE,
                    RetryManager.disabled(),
                    CancellationCheck.DISABLED, TelemetrySession.NO_OP);

        } catch (IOException | StoragePlatformException ex) {
            LOGGER.error(this.strRes.format("storage.platform.scan.results.error.0", scanId), ex);
        }
    }

    /**
     * Fetches the scan queries the platform wants run against the account's data store. A 204
     * response means there are none.
     *
     * @return the queries, possibly several versions of one query id; never null
     * @throws IOException if the request fails or the answer cannot be read
     * @throws StoragePlatformException if the platform refuses the request
     */
    public ScanAnalysisQuery[] retrieveQueries() throws IOException, StoragePlatformException {
        final StorageServerClient client = storageServerClient;
        SingleServerRequestFactory sendRequestFn = new SingleServerRequestFactory() {
            @Override
            public Request create() {
                return client.GET("/client/scans/queries", credentials)
                        .headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
            }

            @Override
            public String getContextErrorKey() {
                return "storage.platform.scan.queries.retrieve.failure.0";
            }

            @Override
            public String[] getContextErrorArguments() {
                return new String[]{client.getHost()};
            }
        };
        ContentResponse response = this.requestManager.sendRequestWithRetries(
                sendRequestFn,
                RequestManager.OK_200_OR_NO_CONTENT_204_CODE,
                RetryManager.disabled(),
                CancellationCheck.DISABLED, TelemetrySession.NO_OP);
        if (response.getStatus() == HttpStatus.NO_CONTENT_204 || response.getContent().length == 0) {
            return new ScanAnalysisQuery[0];
        }
        return client.parseJsonEntity(response, ScanAnalysisQuery[].class);
    }

    /**
     * The text is read as UTC, so "20240102030405" gives 2024-01-02T03:04:05Z. It throws
     * DateTimeParseException on input that does not match.
     */
    public static Instant getDate(String date) {
        TemporalAccessor time = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
                .withLocale(Locale.UK).withZone(ZoneOffset.UTC)
                .parse(date);
        return Instant.from(time);
    }

    private SingleServerRequestFactory getRequestFunction(
            StoragePlatformClient client,
            String scanId,
            String queryId,
            ScanResultType scanResultType,
            Long duration,
            Object result)
    {
        // The scan date is re-encoded from epoch seconds into the platform's format, and the same
        // value is used both in the URL path and in the body.
        final String formattedScanDate = StoragePlatformAnalysisManager.Impl.formatDate(getDate(scanId).getEpochSecond());
        final ScanQueryResult queryResult = new ScanQueryResult(formattedScanDate, queryId, scanResultType.getCode(), duration, result);
        // The request is rebuilt on each create call, so a retry never reuses a request that was
        // already sent.
        return new SingleServerRequestFactory() {
            @Override
            public Request create() throws IOException {
                String path = "/client/scans/" + formattedScanDate + "/queries";
                return client.POST(path, credentials)
                        .headers(h -> h.put(HttpHeader.ACCEPT, APPLICATION_OCTET_STREAM))
                        .body(client.formatJsonEntity(queryResult));
            }

            @Override
            public String getContextErrorKey() {
                return "storage.platform.scan.results.send.failure.0";
            }

            @Override
            public String[] getContextErrorArguments() {
                return new String[]{client.getHost()};
            }
        };
    }

    /**
     * NON_EMPTY leaves out null or empty fields, such as an empty result, from the JSON.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private static final class ScanQueryResult {
        private final String scanDate;
        private final String queryId;
        private final int resultType;
        private final long duration;
        private final Object result;

        @JsonCreator
        ScanQueryResult(
                @JsonProperty("scanDate") String scanDate,
                @JsonProperty("queryId") String queryId,
                @JsonProperty("resultType") int resultType,
                @JsonProperty("duration") long duration,
                @JsonProperty("result") Object result) {
            this.scanDate = scanDate;
            this.queryId = queryId;
            this.resultType = resultType;
            this.duration = duration;
            this.result = result;
        }

        public String getScanDate() {
            return this.scanDate;
        }
        public String getQueryId() {
            return this.queryId;
        }
        public int getResultType() { return this.resultType; }
        public long getDuration() { return this.duration; }
        public Object getResult() {
            return this.result;
        }
    }
}
