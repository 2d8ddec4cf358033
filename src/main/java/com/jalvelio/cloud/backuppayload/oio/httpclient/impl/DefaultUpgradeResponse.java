/*
 * Interprets the reply to an upgrade request and, on success, hands out the client's connection
 * streams for the new protocol. The status and the Connection and Upgrade headers are read in the
 * constructor, so the response head is parsed before the caller gets the object. Success needs a
 * 101 status, a Connection value of upgrade and any Upgrade header. The protocol and stream
 * accessors throw IllegalStateException when that test failed.
 */
package com.jalvelio.cloud.backuppayload.oio.httpclient.impl;

import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpHeader;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpRequestMethod;
import com.jalvelio.cloud.backuppayload.oio.httpclient.HttpStatus;
import com.jalvelio.cloud.backuppayload.oio.httpclient.UpgradeResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.val;

class DefaultUpgradeResponse extends DefaultHttpResponse implements UpgradeResponse {

    private final boolean successful;
    /**
     * Filled only when successful is true, which is why every reader of this list goes through
     * checkSuccess first.
     */
    private final List<String> protocols = new ArrayList<>();
    private final DefaultHttpClient client;

    DefaultUpgradeResponse(DefaultHttpClient client, HttpRequestMethod method) throws IOException {
        super(client, method);
        this.client=client;
        boolean successResponse = this.getStatus().getStatus()==HttpStatus.SWITCHING_PROTOCOLS;
        val connectionHeader = this.getHeader(HttpHeader.CONNECTION);
        boolean connectionHeaderOK = connectionHeader.isPresent() && connectionHeader.get().equalsIgnoreCase("upgrade");
        val upgradeHeader = this.getHeader(HttpHeader.UPGRADE);
        boolean upgradeHeaderOK = upgradeHeader.isPresent();

        successful = successResponse && connectionHeaderOK && upgradeHeaderOK;
        // The client is marked upgraded on any 101 status, even when the headers then leave
        // successful false.
        if (successResponse) {client.setUpgraded();}
        if (successful) {
            // Example: Upgrade: websocket, h2c gives the protocols websocket and h2c, and
            // getProtocol returns websocket.
            val protos = upgradeHeader.get().split(",");
            for (val p : protos) {
                protocols.add(p.trim());
            }
        }

    }

    @Override
    public boolean isSuccessful() {
        return successful;
    }

    @Override
    public String getProtocol() {
        checkSuccess();
        return protocols.get(0);
    }

    @Override
    public List<String> getProtocols() {
        checkSuccess();
        return Collections.unmodifiableList(protocols);
    }

    @Override
    public InputStream getInputStream() {
        checkSuccess();
        return client.getUpgradeInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        checkSuccess();
        return client.getUpgradeOutputStream();
    }

    @Override
    public void close() throws IOException {
        checkSuccess();
        client.close();
    }

    @Override
    public boolean isConnected() {
        return client.isConnected();
    }

    private void checkSuccess() {
        if (!successful) {throw new IllegalStateException("Upgrade failed");}
    }

}
