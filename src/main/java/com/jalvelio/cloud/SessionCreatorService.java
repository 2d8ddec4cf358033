/*
 * Spring-managed service that opens a session on a storage server. It builds a factory for a POST
 * to /client/sessions and sends it through the injected RequestManager with the caller's retry
 * policy, cancellation check and telemetry, expecting 201 Created. It then parses the JSON reply
 * into a Session.
 */
package com.jalvelio.cloud;

import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SessionCreatorService {
    private static final Logger LOGGER = LoggerFactory.getLogger(SessionCreatorService.class);

    private final RequestManager requestManager;

    @Autowired
    public SessionCreatorService(RequestManager requestManager) {
        this.requestManager = requestManager;
    }

    public Session createSession(StoragePlatformClient client,
                                 AccountCredentials credentials,
                                 String type,
                                 String parameters,
                                 RetryManager retryManager,
                                 CancellationCheck cancellationCheck,
                                 TelemetrySession telemetrySession) throws IOException, StoragePlatformException {
        SingleServerRequestFactory sendRequestFn = new SingleServerRequestFactory() {
            @Override
            public Request create() {
                // parameters is appended with no separator, so extra query values must bring their
                // own leading '&': type "entity" with parameters "&x=1" gives
                // "/client/sessions?type=entity&x=1". A null parameters appends the text "null".
                String path = "/client/sessions?type=" + type + parameters;
                LOGGER.debug(String.format("Creating session for '%s' using '%s'", credentials.getAccountId(), path));
                return client.POST(path, credentials)
                        .headers(h -> h.put(HttpHeader.ACCEPT, "application/json"))
                        .body(new StringRequestContent(""));
            }

            @Override
            public String getContextErrorKey() {
                return "could.not.create.session.on.storageserver.0";
            }

            @Override
            public String[] getContextErrorArguments() {
                return new String[]{client.getHost()};
            }
        };
        // CREATED_201 is the expected status, unlike close(), which accepts any status and checks
        // for 204 itself.
        ContentResponse response = requestManager.sendRequestWithRetries(sendRequestFn, RequestManager.CREATED_201, retryManager, cancellationCheck, telemetrySession);
        return client.parseJsonEntity(response, Session.class);
    }
}
