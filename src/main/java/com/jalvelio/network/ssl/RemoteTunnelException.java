/*
 * Checked exception for a tunnel connection that failed or was closed by its peer, optionally
 * carrying a cause.
 */
package com.jalvelio.network.ssl;

public class RemoteTunnelException extends Exception {

    public RemoteTunnelException(String msg) {
        super(msg);
    }

    public RemoteTunnelException(String msg, Exception ex) {
        super(msg, ex);
    }
}
