package com.jalvelio.network.ssl;

import java.nio.ByteBuffer;

/**
 * Receives the decrypted data of a tunnel connection, in the order it arrived.
 */
public interface SSLResponseProcessor {

    /**
     * Called on the connection's IO worker thread with the readable bytes in position to limit.
     * Bytes left unread are offered again, after what was read, with the next call.
     */
    void onDataReceive(ByteBuffer buffer);
}
