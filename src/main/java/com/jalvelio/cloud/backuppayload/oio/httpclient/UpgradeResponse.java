package com.jalvelio.cloud.backuppayload.oio.httpclient;

import java.util.List;

/**
 * Wraps a response from a remote host when handling an Upgrade request.
 */
public interface UpgradeResponse extends HttpResponse, Connection {
    /**
     * Return true if the response from the server was 101.
     *
     * @return success or failure.
     */
    boolean isSuccessful();

    /**
     * Get the upgrade protocol the server accepted, if present.
     *
     * @return the protocol to use.
     */
    String getProtocol();

    /**
     * Get the upgrade protocols the server accepted, if present.
     *
     * @return the protocols to use.
     */
    List<String> getProtocols();
}
