/*
 * A session tied to one archive date. It inherits its client, credentials and managers from
 * AbstractEntitySession and adds a keep-alive call against the platform's session resource.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.annotation.Nonnull;

import java.io.IOException;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;

public class ArchiveSession extends AbstractEntitySession
{
    ArchiveSession(
        StoragePlatformClient client, RequestManager requestManager, ErrorManager errorManager, RetryManager retryManager,
        AccountCredentials credentials, Session session,
        String archiveDateText, @Nonnull StringResource strRes, FileService fileService, TelemetrySession telemetrySession)
    {
        // The parent constructor takes strRes before archiveDateText, the reverse of this
        // constructor's parameter order.
        super(client, requestManager, errorManager, retryManager, credentials, session, strRes, archiveDateText, fileService, telemetrySession);
    }

    @Override
    public String toString()
    {
        return "ArchiveSession[sessionId = " + session.getId() + "]";
    }

    /**
     * Sends a GET to /client/sessions/{id} asking for JSON and ignores the response body. A 200
     * status returns normally. Any other status is turned into an exception by
     * errorManager.resolve and thrown, so callers learn of an expired or unknown session by
     * catching it.
     */
    public void touch(TelemetrySession telemetrySession) throws IOException, StoragePlatformException
    {
        String path = "/client/sessions/" + session.getId();
        Request request = client.GET(path, credentials);
        request.headers(h -> h.put(HttpHeader.ACCEPT, "application/json"));
        ContentResponse response = client.send(errorManager, request, telemetrySession);
        int status = response.getStatus();
        if (status == 200)
        {
            return;
        }

        throw errorManager.resolve(status, response);
    }
}
