/*
 * Builds one HTTP request on a DefaultHttpClient and sends it once. Header and body setters return
 * the request for chaining and refuse changes after submission. submit and submitUpgrade set the
 * submitted flag, write the request through a fresh writer from the client, and wrap the client's
 * reader in a response object. submitUpgrade first fills in or checks the Connection and Upgrade
 * headers, and returns a response that inspects the reply for a protocol switch.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.jalvelio.cloud.backuppayload.oio.httpclient.Credentials;
import com.jalvelio.cloud.backuppayload.oio.httpclient.Header;
import com.jalvelio.cloud.backuppayload.oio.httpclient.Headers;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpHeader;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpRequest;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpRequestMethod;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpResponse;
import com.jalvelio.cloud.backuppayload.oio.httpclient.UpgradeResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;

import lombok.val;

class DefaultHttpRequest implements HttpRequest {

    private final DefaultHttpClient client;
    private final HttpRequestMethod method;
    private final String uri;
    private final Headers headers;
    /**
     * Stays null unless setBody is called; writeRequest then sends an empty body, which still gets
     * a Content-Length header from the writer.
     */
    private byte[] body;
    /**
     * Set before anything is written, so a request whose upgrade headers are rejected or whose
     * write throws cannot be edited or sent again.
     */
    private boolean submitted;

    DefaultHttpRequest(DefaultHttpClient client, HttpRequestMethod method, String uri) {
        this.client=client;
        this.method=method;
        this.uri=uri;
        headers=new Headers();
    }

    @Override
    public HttpRequest setCredentials(Credentials cred){
        // Checked even when cred is null, so clearing credentials also needs a secure client.
        if (!client.isSecure()) {
            throw new IllegalStateException("Refusing to do basic auth over an insecure connection");
        }

        if (null!=cred) {
            // Basic auth splits user from password at the first colon, so a colon in the username
            // would move that split.
            if (-1 != cred.username().indexOf(':')) {
                throw new IllegalArgumentException("username may not contain :");
            }
            // Example: user bob with password x gives bob:x, which encodes to Ym9iOng= and is sent
            // as basic Ym9iOng=.
            String auth=cred.username()+":"+new String(cred.password());
            auth=Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.ISO_8859_1));
            addHeader(HttpHeader.AUTHORIZATION, "basic "+auth);
        } else {
            headers.removeHeader(HttpHeader.AUTHORIZATION);
        }

        return this;
    }

    @Override
    public HttpRequest addHeader(HttpHeader header, String... values) {
        failIfSubmitted();
        headers.addHeader(header, values);
        return this;
    }

    @Override
    public HttpRequest addHeader(String name, String... values) {
        failIfSubmitted();
        headers.addHeader(name, values);
        return this;
    }

    @Override
    public HttpRequest setBody(byte[] body) {
        failIfSubmitted();
        this.body=body;
        return this;
    }

    @Override
    public HttpResponse submit() throws IOException {
        failIfSubmitted();
        submitted =true;
        writeRequest();
        return new DefaultHttpResponse(client, method);
    }

    @Override
    public UpgradeResponse submitUpgrade(String...protocols) throws IOException {
        failIfSubmitted();
        submitted = true;

        // Only the first value of an existing Connection header is compared, ignoring case, with
        // upgrade; a missing header is added.
        Optional<Header> connection = headers.getHeader(HttpHeader.CONNECTION.getName());
        if (connection.isPresent()) {
            if (!connection.get().getValues().get(0).equalsIgnoreCase("upgrade"))
                {throw new IllegalStateException("Connection header not set to upgrade");}
        } else {
            headers.addHeader(HttpHeader.CONNECTION.getName(), "upgrade");
        }

        Optional<Header> upgrade = headers.getHeader(HttpHeader.UPGRADE.getName());
        if (upgrade.isPresent()) {
            // An explicit Upgrade header is kept only when no protocols are passed, and passing
            // both is rejected. Otherwise the protocols become one comma-separated value, such as
            // websocket, h2c.
            if (null!=protocols && protocols.length>0) {
                throw new IllegalStateException("Upgrade header already specified");
            }
        } else {
            headers.addHeader(HttpHeader.UPGRADE.getName(), String.join(", ", protocols));
        }

        writeRequest();
        return new DefaultUpgradeResponse(client, method);
    }

    private void failIfSubmitted() {
        if (this.submitted) {
            throw new IllegalStateException("Already submitted");
        }
    }

    /**
     * Writes the request line, then the headers, then the body; the body step also adds
     * Content-Length and Host when they are absent and writes the blank line that ends the
     * headers.
     */
    private void writeRequest() throws IOException {
        val w = client.createWriter();
        w.writeRequest(method, uri);
        w.writeHeaders(headers);
        if (null!=body) {w.writeBody(body);} else {w.writeEmptyBody();}
    }

}
