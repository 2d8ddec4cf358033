/*
 * Submits a backup analysis report, trying the storage server first and falling back to the main
 * account server when that fails. Each send is a single attempt with no retry, cancellation or
 * telemetry. The request path is built from the report type and the backup start time formatted in
 * UTC, and the body is the analysis encoded as JSON. IOException and StoragePlatformException from
 * both attempts are logged rather than thrown, so callers get no failure signal for those
 * exceptions.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the extra steps required for report submission.
 */
public interface StoragePlatformAnalysisManager
{
    /**
     * Submit analysis. Submit to SS first, then to AS if SS fails.
     *
     * @param credentials the account credentials
     * @param startDateInSeconds the backup start date (epoch seconds)
     * @param type the report type
     * @param analysis the analysis to submit
     */
    void submitAnalysis(AccountCredentials credentials, long startDateInSeconds, String type, Analysis analysis);

    /**
     * Submit analysis. Submit to SS first, then to AS if SS fails.
     *
     * @param credentials the account credentials
     * @param startDateInSeconds the backup start date (epoch seconds)
     * @param type the report type
     * @param analysis the analysis to submit
     * @param doPost send using POST instead of PUT
     */
    void submitAnalysis(AccountCredentials credentials, long startDateInSeconds, String type, Analysis analysis, boolean doPost);

    /**
     * The constructor is package-private, so instances are created from within com.jalvelio.cloud.
     */
    class Impl implements StoragePlatformAnalysisManager
    {
        private static final Logger LOGGER = LoggerFactory.getLogger(StoragePlatformAnalysisManager.class);
        private static final String APPLICATION_OCTET_STREAM = "application/octet-stream";
        private final StringResource strRes;
        private final RequestManager requestManager;
        private final AccountServerClient mainAccountServerClient;
        private final StorageServerClient storageServerClient;

        Impl(StringResource strRes, RequestManager requestManager, AccountServerClient mainAccountServerClient, StorageServerClient storageServerClient)
        {
            this.strRes = strRes;
            this.requestManager = requestManager;
            this.mainAccountServerClient = mainAccountServerClient;
            this.storageServerClient = storageServerClient;
        }

        @Override
        public void submitAnalysis(AccountCredentials credentials, long startDateInSeconds, String type, Analysis analysis)
        {
            // Defaults to PUT.
            submitAnalysis(credentials, startDateInSeconds, type, analysis, false);
        }

        @Override
        public void submitAnalysis(AccountCredentials credentials, long startDateInSeconds, String type, Analysis analysis, boolean doPost)
        {
            try {

                LOGGER.debug("submitting {} analysis to SS", type);

                // save on storage server
                sendAnalysis(storageServerClient, credentials, startDateInSeconds, type, analysis, "could.not.send.0.analysis.to.storageserver.1", doPost);

            } catch (IOException | StoragePlatformException ex) {

                // Reached only when the storage server send fails; the failure is logged as a
                // warning before falling back.
                String key = strRes.getString(storageServerClient.selectProxyMessage("could.not.send.analysis.to.storageserver.0.bypassing.proxy", "could.not.send.analysis.to.storageserver.0.1", "could.not.send.analysis.to.storageserver.0"));

                LOGGER.warn(MessageFormat.format(key, storageServerClient.getHost(), storageServerClient.getProxy()));
                LOGGER.info(strRes.getString("attempting.to.store.analysis.data.on.accountserver"));

                // save on account server
                try {
                    LOGGER.debug("submitting {} analysis to AS", type);
                    sendAnalysis(mainAccountServerClient, credentials, startDateInSeconds, type, analysis, "could.not.send.0.analysis.to.accountserver.1", doPost);
                    LOGGER.info(strRes.getString("analysis.sent.to.accountserver"));
                } catch (IOException | StoragePlatformException exe) {
                    // The storage server exception is attached to the account server one, but
                    // neither is rethrown or logged as a throwable, so only the formatted message
                    // is recorded.
                    exe.addSuppressed(ex);

                    String key2 = strRes.getString(mainAccountServerClient.selectProxyMessage("could.not.send.analysis.to.accountserver.0.bypassing.proxy", "could.not.send.analysis.to.accountserver.0.1", "could.not.send.analysis.to.accountserver.0"));
                    LOGGER.error(MessageFormat.format(key2, mainAccountServerClient.getHost(), mainAccountServerClient.getProxy()));
                }
            }
        }

        /**
         * Seconds are multiplied by 1000 because Date takes milliseconds. For example, 90 becomes
         * 90000 ms and formats as 1970-01-01T00:01:30Z. A new SimpleDateFormat is made on each
         * call, so no formatter instance is shared between calls.
         */
        static String formatDate(long startDateInSeconds)
        {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return dateFormat.format(new Date(startDateInSeconds * 1000));
        }

        private void sendAnalysis(final StoragePlatformClient client,
                                  final AccountCredentials credentials,
                                  final Long startDateInSeconds,
                                  final String type,
                                  final Analysis analysis, String errorKey, boolean doPost)
                throws IOException, StoragePlatformException
        {
            SingleServerRequestFactory sendRequestFn = getSendRequestFunction(client, type, startDateInSeconds, credentials, analysis, errorKey, doPost);
            // Single attempt: retries are disabled, there is no cancellation check and no
            // telemetry, and the response is not used.
            requestManager.sendRequestWithRetries(sendRequestFn, RequestManager.OK_200_OR_NO_CONTENT_204_CODE, RetryManager.disabled(), CancellationCheck.DISABLED, TelemetrySession.NO_OP);
        }

        private SingleServerRequestFactory getSendRequestFunction(StoragePlatformClient client, String type, long startDateInSeconds, AccountCredentials credentials, Analysis analysis, String errorKey, boolean doPost)
        {
            return new SingleServerRequestFactory() {
                @Override
                public Request create() throws IOException {
                    // For example, type "backup" with start 90 gives
                    // /client/backups/1970-01-01T00:01:30Z/analysis, since an "s" is appended to
                    // the type.
                    String path = "/client/" + type + "s/" + formatDate(startDateInSeconds) + "/analysis";
                    // doPost selects POST; otherwise PUT is used.
                    Request request = doPost ? client.POST(path, credentials) : client.PUT(path, credentials);
                    return  request
                            .headers(h -> h.put(HttpHeader.ACCEPT, APPLICATION_OCTET_STREAM))
                            .body(client.formatJsonEntity(analysis));
                }

                @Override
                public String getContextErrorKey() {
                    return errorKey;
                }

                @Override
                public String[] getContextErrorArguments() {
                    // These fill {0} with the type and {1} with the host in error keys such as
                    // could.not.send.0.analysis.to.storageserver.1.
                    return new String[] {type, client.getHost() };
                }
            };
        }
    }
}
