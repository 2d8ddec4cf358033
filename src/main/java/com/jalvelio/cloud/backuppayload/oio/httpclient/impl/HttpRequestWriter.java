/*
 * Writes one HTTP request onto an HttpOutputStream in protocol order: request line, header lines,
 * then body. Each header passes through processHeader, which records a Content-Length value and
 * whether Host was sent. writeBody uses that record to add Content-Length when it is missing or to
 * reject a body whose length disagrees; flushHeaders then adds Host if needed and the blank line.
 * Only writeBody ends the header block, so every request must finish with writeBody or
 * writeEmptyBody.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.jalvelio.cloud.backuppayload.oio.httpclient.Header;
import com.jalvelio.cloud.backuppayload.oio.httpclient.Headers;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpHeader;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpRequestMethod;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpVersion;
import com.jalvelio.common.HexUtil;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
class HttpRequestWriter implements Closeable {

    private final HttpOutputStream out;
    private final HttpVersion httpVersion;
    private final String host;
    /**
     * Holds -1 until a Content-Length header passes through processHeader.
     */
    private int contentLength=-1;
    private boolean wroteContentLengthHeader;
    private boolean wroteHostHeader;


    HttpRequestWriter(HttpOutputStream out) {
        this(out, HttpVersion.HTTP_1_1, null);
    }

    HttpRequestWriter(HttpOutputStream out, String host) {
        this(out, HttpVersion.HTTP_1_1, host);
    }

    HttpRequestWriter(HttpOutputStream out, HttpVersion httpVersion, String host) {
        this.out = Preconditions.checkNotNull(out);
        this.httpVersion = Preconditions.checkNotNull(httpVersion);
        this.host = host;
    }

    /**
     * uriFormat goes through String.format, so a literal percent sign in the URI must be written
     * as %%.
     */
    HttpRequestWriter writeRequest(HttpRequestMethod method, String uriFormat, Object... uriArgs) throws IOException {
        val uri = String.format(uriFormat, uriArgs);
        log.trace("{} {} {}", method.getMethod(), uri, httpVersion.getValue());
        out.write(method.getMethod());
        out.write(HttpParseUtil.SP);
        out.write(uri);
        out.write(HttpParseUtil.SP);
        out.writeln(httpVersion.getValue());
        return this;
    }

    HttpRequestWriter writeHeader(String name, String value) throws IOException {
        processHeader(name, value);
        log.trace("{}: {}",name,loggableValue(name, value));
        out.write(name);
        out.write(HttpParseUtil.COLON);
        out.write(HttpParseUtil.SP);
        out.writeln(value);
        return this;
    }

    HttpRequestWriter writeHeader(HttpHeader name, String value) throws IOException {
        return writeHeader(name.getName(), value);
    }

    HttpRequestWriter writeHeader(Header header) throws IOException {
        val values = header.getValues();
        if (values.isEmpty()) {return this;}

        // Only the first value is checked, so for Content-Length that value alone sets the
        // expected body length.
        processHeader(header.getName(), values.get(0));

        // Each Cookie value is written on its own line; any other multi-valued header is joined,
        // so gzip and br give Accept-Encoding: gzip, br.
        if (HttpHeader.COOKIE.getName().equalsIgnoreCase(header.getName())) {
            for (val value : header.getValues()) {
                log.trace("{}: {}",header.getName(),value);
                out.write(header.getName());
                out.write(HttpParseUtil.COLON);
                out.write(HttpParseUtil.SP);
                out.writeln(value);
            }
        } else {
            val value = String.join(", ", values);
            log.trace("{}: {}", header.getName(),loggableValue(header.getName(), value));
            out.write(header.getName());
            out.write(HttpParseUtil.COLON);
            out.write(HttpParseUtil.SP);
            out.writeln(value);
        }

        return this;
    }

    HttpRequestWriter writeHeaders(Headers headers) throws IOException {
        for (val h : headers.getHeaders()) {
            writeHeader(h);
        }
        return this;
    }

    HttpRequestWriter writeEmptyBody() throws IOException {
        return writeBody(new byte[0]);
    }

    HttpRequestWriter writeBody(byte[] body) throws IOException {
        if (wroteContentLengthHeader) {
            // Example: a Content-Length: 5 header followed by a 3-byte body throws here, before
            // the blank line or any body byte is written.
            if (contentLength!=body.length) {throw new IllegalArgumentException("Content length set to " + contentLength + " but writing body of length " + body.length);}
        } else {
            writeHeader(HttpHeader.CONTENT_LENGTH, Integer.toString(body.length));
        }

        // Must come after the Content-Length step so that an added header still lands before the
        // blank line.
        flushHeaders();
        log.trace(HexUtil.hexdump("    ", body, 0, Math.min(body.length, 1024)));

        out.write(body);
        out.flush();

        return this;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }

    // Credentials must not end up in the trace log
    private static String loggableValue(String name, String value) {
        return HttpHeader.AUTHORIZATION.getName().equalsIgnoreCase(name) ? "<redacted>" : value;
    }

    private void processHeader(String name, String value) {
        if (HttpHeader.CONTENT_LENGTH.getName().equalsIgnoreCase(name)) {
            setContentLength(value);
            wroteContentLengthHeader = true;
        } else if (HttpHeader.HOST.getName().equalsIgnoreCase(name)) {
            wroteHostHeader = true;
        }
    }

    private void setContentLength(String len) {
        try {
            // Examples: 12 is stored; -1 is rejected as negative; abc fails to parse and is
            // rethrown as IllegalArgumentException.
            final int i = Integer.parseInt(len);
            if (i < 0) {throw new IllegalArgumentException("Negative content length");}
            contentLength = i;
        } catch (NumberFormatException ex) {throw new IllegalArgumentException("Invalid content length", ex);}
    }

    private void flushHeaders() throws IOException {
        // A Host header written earlier takes precedence; when no host is configured, none is
        // added.
        if (!wroteHostHeader && null!=host) {writeHeader(HttpHeader.HOST, host);}
        out.writeln();
    }

}
