/*
 * Reads the server's reply to a request already written on the client's connection. The reader is
 * taken from the client at construction, chosen by the request method, and every accessor
 * delegates to it, so status, headers and body all come from the same connection stream. Header
 * lookups return only the first value. getBodyString and skipBody both consume the body stream
 * that getBody returns, so only one of them is useful per response.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.jalvelio.cloud.backuppayload.oio.httpclient.Header;
import com.jalvelio.cloud.backuppayload.oio.httpclient.Headers;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpHeader;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpRequestMethod;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpResponse;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpResponseStatus;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;
import lombok.val;

@Slf4j
class DefaultHttpResponse implements HttpResponse {

    private final HttpResponseReader reader;

    DefaultHttpResponse(DefaultHttpClient client, HttpRequestMethod method)
    {
        this.reader=client.createReader(method);
    }

    @Override
    public HttpResponseStatus getStatus() throws IOException
    {
        return reader.getStatus();
    }

    @Override
    public Optional<String> getHeader(HttpHeader hdr) throws IOException
    {
        Optional<Header> h = reader.getHeaders().getHeader(hdr.getName());
        // Only index 0 is returned; any further values remain reachable through getHeaders.
        return h.map(header -> header.getValues().get(0));
    }

    @Override
    public Optional<String> getHeader(String name) throws IOException
    {
        Optional<Header> h = reader.getHeaders().getHeader(name);
        return h.map(header -> header.getValues().get(0));
    }

    @Override
    public Headers getHeaders() throws IOException
    {
        return reader.getHeaders();
    }

    @Override
    public InputStream getBody() throws IOException
    {
        return reader.getBodyInputStream();
    }

    @Override
    public String getBodyString(int maxLengthInBytes) throws IOException {
        val bodyStream=new ByteArrayOutputStream();
        // Reads at most maxLengthInBytes bytes, so a multibyte UTF-8 character cut at the limit
        // decodes to a replacement character; the trace log shows at most the first 1024
        // characters.
        ByteStreams.copy(ByteStreams.limit(getBody(), maxLengthInBytes), bodyStream);
        val body=new String(bodyStream.toByteArray(), StandardCharsets.UTF_8);
        log.trace(body.substring(0,Math.min(body.length(),1024)));
        return body;
    }

    @Override
    public long skipBody() throws IOException {
        long skipped = 0;
        val body = getBody();
        val buffer = new byte[2048];
        int len;
        // Reads in 2048-byte chunks until end of stream and discards the data; the result is the
        // total number of bytes read.
        while ((len = body.read(buffer)) != -1) {
            skipped += len;
        }
        return skipped;
    }
}
