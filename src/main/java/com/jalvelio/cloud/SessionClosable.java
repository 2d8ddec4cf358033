/*
 * Wraps a session on the storage server so it can be released with try-with-resources. close()
 * sends an HTTP DELETE for the session's id through the shared RequestManager and turns any reply
 * other than 204 into an exception via ErrorManager. The constructors null-check every
 * collaborator except the telemetry session, which is stored as given. getSessionLocation reports
 * where the session lives, rewritten to HTTPS when the TLS flag was set.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;

import javax.annotation.Nonnull;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

public class SessionClosable implements AutoCloseable {
    protected final StoragePlatformClient client;
    protected final RequestManager requestManager;
    protected final ErrorManager errorManager;
    protected final Session session;
    protected final AccountCredentials credentials;
    protected final RetryManager retryManager;
    protected final StringResource strRes;
    private final TelemetrySession telemetrySession;
    private final boolean useTLS;

    /**
     * Entity sessions use the session location as the server sent it, without switching to TLS.
     */
    SessionClosable(StoragePlatformClient client,
                           RequestManager requestManager,
                           ErrorManager errorManager,
                           RetryManager retryManager,
                           AccountCredentials credentials,
                           Session session,
                           @Nonnull StringResource strRes,
                           TelemetrySession telemetrySession) {
        this(client, requestManager, errorManager, retryManager, credentials, session, strRes, false, telemetrySession);
    }

    SessionClosable(StoragePlatformClient client,
                           RequestManager requestManager,
                           ErrorManager errorManager,
                           RetryManager retryManager,
                           AccountCredentials credentials,
                           Session session,
                           @Nonnull StringResource strRes,
                           boolean useTLS,
                           TelemetrySession telemetrySession) {
        // Guava's checkNotNull throws NullPointerException carrying the given name, so a missing
        // dependency fails at construction rather than later in close().
        this.client = Preconditions.checkNotNull(client, "client");
        this.requestManager = Preconditions.checkNotNull(requestManager, "requestManager");
        this.errorManager = Preconditions.checkNotNull(errorManager, "errorManager");
        this.retryManager = Preconditions.checkNotNull(retryManager, "retryManager");
        this.credentials = Preconditions.checkNotNull(credentials, "credentials");
        this.session = Preconditions.checkNotNull(session, "session");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.useTLS = useTLS;
        // telemetrySession is not checked and may be null; this class only forwards it to
        // sendRequestWithRetries.
        this.telemetrySession = telemetrySession;
    }

    @Override
    public void close() throws IOException, StoragePlatformException {
        // The request manager receives this factory rather than a ready Request; the error key and
        // the host argument give context to any failure it reports.
        SingleServerRequestFactory requestFn = new SingleServerRequestFactory() {
            @Override
            public Request create() {
                String path = "/client/sessions/" + session.getId();
                return client.DELETE(path, credentials).headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
            }

            @Override
            public String getContextErrorKey() {
                return "could.not.close.session.on.storageserver.0";
            }

            @Override
            public String[] getContextErrorArguments() {
                return new String[]{client.getHost()};
            }
        };

        // Cancellation is turned off twice, in the retry policy via withoutCancellation() and in
        // the check via DISABLED, and ANY_STATUS_CODE is passed, so the 204 test below decides
        // success.
        ContentResponse response = requestManager.sendRequestWithRetries(requestFn, RequestManager.ANY_STATUS_CODE, retryManager.withoutCancellation(), CancellationCheck.DISABLED, telemetrySession);
        int status = response.getStatus();
        // Only 204 No Content counts as closed; a reply such as 200 or 404 goes to
        // errorManager.resolve, and its result is thrown.
        if (status != 204)
            throw errorManager.resolve(status, response);
    }

    /**
     * Returns the location of the session. Resolves to HTTPS if the SessionClosable has been initialized with
     * `useTLS` set to true
     */
    String getSessionLocation() {
        return useTLS ? session.getLocation().replace("http://", "https://") : session.getLocation();
    }
}
