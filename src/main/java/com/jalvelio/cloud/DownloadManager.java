/*
 * Fetches a file from the storage server with a plain GET and returns its stream along with
 * metadata from the response headers. The request is sent asynchronously to a response listener,
 * and the caller waits up to the client's connection timeout for the response. The error manager
 * turns interruption, timeout and execution failures into errors. An optional last-modified
 * instant adds a conditional header, and any status other than 200 becomes an error.
 */
package com.jalvelio.cloud;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.InputStreamResponseListener;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Downloads files from the storage server.
 *
 */
public class DownloadManager {
    private final StoragePlatformClient client;
    private final ErrorManager errorManager;

    public DownloadManager(
            final StoragePlatformClient client,
            final ErrorManager errorManager
    ) {
        this.client = client;
        this.errorManager = errorManager;
    }

    /**
     * @param url address of the file to download
     * @return download stream description
     * @throws IOException if cannot get stream
     */
    public DownloadStreamSource download(final String url) throws IOException, StoragePlatformException {
        return download(url, Optional.empty());
    }

    public DownloadStreamSource download(
            final String url,
            final Optional<Instant> lastModifiedOptional
    ) throws IOException, StoragePlatformException {
        final InputStreamResponseListener listener = new InputStreamResponseListener();

        final Request request = client.bareRequest(HttpMethod.GET, url);

        // The instant is formatted in RFC 1123 form at UTC, the form HTTP date headers use.
        lastModifiedOptional.ifPresent(x -> request.headers(h -> h.put(HttpHeader.IF_MODIFIED_SINCE, DateTimeFormatter.RFC_1123_DATE_TIME.format(x.atOffset(ZoneOffset.UTC)))));

        request.send(listener);

        final Response response;

        try {
            // Waits only for the response to arrive, not for the body, which is read later through
            // the listener's stream.
            response = listener.get(client.getConnectionTimeout(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw errorManager.handleRequestInterrupted(request, e);
        } catch (TimeoutException e) {
            throw errorManager.handleRequestTimeout(request, e);
        } catch (ExecutionException e) {
            throw errorManager.handleRequestException(request, e);
        }

        final int status = response.getStatus();

        // Only 200 counts as success; a 304 reply to If-Modified-Since goes to the error branch
        // like any other status.
        if (status == 200) {
            final String contentLengthText = response.getHeaders().get(HttpHeader.CONTENT_LENGTH);

            OptionalLong contentLength = OptionalLong.empty();
            if (contentLengthText != null) {
                contentLength = OptionalLong.of(Long.parseLong(contentLengthText));
            }

            final String lastModifiedText = response.getHeaders().get(HttpHeader.LAST_MODIFIED);

            Optional<Instant> lastModified = Optional.empty();
            if (lastModifiedText != null) {
                lastModified = Optional.of(DateTimeFormatter.RFC_1123_DATE_TIME.parse(lastModifiedText, Instant::from));
            }

            String fileName = getContentDispositionFileName(response);

            // Whoever receives the source now owns the open body stream and must close it.
            return new DownloadStreamSource(fileName, contentLength, lastModified, listener.getInputStream());
        } else {
            // The try-with-resources closes the body stream while the resolved error is thrown.
            try (InputStream ignored = listener.getInputStream()) {
                throw errorManager.resolve(status, response.getReason(), null);
            }
        }
    }

    /**
     * Takes the text after "filename=" and trims double quotes from both ends, so attachment;
     * filename="a.txt" gives a.txt. Returns null when the header is missing or empty, or has no
     * file name.
     */
    private String getContentDispositionFileName(Response response) {
        final String contentDispositionText = response.getHeaders().get("Content-Disposition");

        if (Strings.isNullOrEmpty(contentDispositionText)) {
            return null;
        }

        final int index = contentDispositionText.indexOf("filename=");
        return index >= 0 ? CharMatcher.anyOf("\"").trimFrom(contentDispositionText.substring(index + "filename=".length())) : null;
    }
}
