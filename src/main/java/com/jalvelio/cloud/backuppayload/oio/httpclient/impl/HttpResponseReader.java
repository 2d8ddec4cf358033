package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.jalvelio.cloud.backuppayload.oio.httpclient.Header;
import com.jalvelio.cloud.backuppayload.oio.httpclient.Headers;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpException;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpHeader;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpRequestMethod;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpResponseStatus;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpStatus;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpVersion;
import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads one response from the connection, in order and only as far as asked: the status line,
 * then the header block, then the body. 1xx responses other than 101 are skipped. The body
 * length follows RFC 7230 section 3.3.3: none for HEAD, 1xx, 204, 304 and a successful CONNECT,
 * else Content-Length, else up to the end of the connection.
 */
@Slf4j
class HttpResponseReader {

    private static final int MAX_STATUS_LINE_LENGTH = 8 * 1024;

    private final HttpInputStream in;
    private final HttpRequestMethod method;
    private HttpResponseStatus status;
    private Headers headers;
    private InputStream body;

    HttpResponseReader(HttpInputStream in, HttpRequestMethod method) {
        this.in = Preconditions.checkNotNull(in);
        this.method = Preconditions.checkNotNull(method);
    }

    HttpResponseStatus getStatus() throws IOException {
        if (status == null) {
            readHead();
        }
        return status;
    }

    Headers getHeaders() throws IOException {
        if (headers == null) {
            readHead();
        }
        return headers;
    }

    InputStream getBodyInputStream() throws IOException {
        if (body == null) {
            body = openBody();
        }
        return body;
    }

    private void readHead() throws IOException {
        while (true) {
            status = readStatusLine();
            headers = new HttpHeadersParser(in).parse();
            final int code = status.getStatusCode();
            // Interim responses carry no body; the final response follows them.
            if (HttpStatus.isInformational(code) && code != HttpStatus.SWITCHING_PROTOCOLS.getCode()) {
                log.debug("Skipping interim response {}", status);
                continue;
            }
            return;
        }
    }

    /**
     * Parses "HTTP/1.1 200 OK"; the reason may be empty or missing.
     */
    private HttpResponseStatus readStatusLine() throws IOException {
        final byte[] buf = new byte[MAX_STATUS_LINE_LENGTH];
        HttpInputStream.LineResult lr;
        // Empty lines before the status line are tolerated (RFC 7230 section 3.5).
        do {
            lr = in.readLine(buf);
            if (lr.isEOS()) {
                throw new HttpException("Connection closed before the response status line");
            }
        } while (lr.getSize() == 0 && lr.isEOL());
        if (lr.incomplete()) {
            throw new HttpException("Response status line too long");
        }
        final String line = new String(buf, 0, lr.getSize(), StandardCharsets.ISO_8859_1);
        log.trace("{}", line);
        final int sp1 = line.indexOf(' ');
        if (sp1 <= 0) {
            throw new HttpException("Invalid response status line '" + line + "'");
        }
        final HttpVersion version = HttpVersion.fromValue(line.substring(0, sp1));
        int sp2 = line.indexOf(' ', sp1 + 1);
        if (sp2 < 0) {
            sp2 = line.length();
        }
        final String codeText = line.substring(sp1 + 1, sp2);
        final int code;
        try {
            code = Integer.parseInt(codeText);
        } catch (NumberFormatException ex) {
            throw new HttpException("Invalid response status code '" + codeText + "'", ex);
        }
        if (codeText.length() != 3 || code < 100) {
            throw new HttpException("Invalid response status code '" + codeText + "'");
        }
        final String reason = sp2 < line.length() ? line.substring(sp2 + 1) : "";
        return new HttpResponseStatus(version, HttpStatus.fromCode(code), code, reason);
    }

    private InputStream openBody() throws IOException {
        final int code = getStatus().getStatusCode();
        if (method == HttpRequestMethod.HEAD
                || HttpStatus.isInformational(code)
                || code == HttpStatus.NO_CONTENT.getCode()
                || code == HttpStatus.NOT_MODIFIED.getCode()
                || (method == HttpRequestMethod.CONNECT && HttpStatus.isSuccess(code))) {
            return new ByteArrayInputStream(new byte[0]);
        }
        final Headers hdrs = getHeaders();
        final Optional<Header> transferEncoding = hdrs.getHeader(HttpHeader.TRANSFER_ENCODING);
        if (transferEncoding.isPresent()
                && !transferEncoding.get().getValues().stream().allMatch(v -> v.trim().equalsIgnoreCase("identity"))) {
            throw new HttpException("Unsupported transfer encoding " + transferEncoding.get().getValues());
        }
        final Optional<Header> contentLength = hdrs.getHeader(HttpHeader.CONTENT_LENGTH);
        if (contentLength.isPresent()) {
            final String value = contentLength.get().getValues().get(0).trim();
            final long length;
            try {
                length = Long.parseLong(value);
            } catch (NumberFormatException ex) {
                throw new HttpException("Invalid content length '" + value + "'", ex);
            }
            if (length < 0) {
                throw new HttpException("Invalid content length '" + value + "'");
            }
            return in.getFixLengthBodyInputStream(length);
        }
        // No length given: the body runs until the server closes the connection.
        return in.getUndefinedLengthBodyInputStream();
    }
}
