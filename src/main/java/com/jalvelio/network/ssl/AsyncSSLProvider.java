/*
 * Connects the TLS provider to NIO channels. processInput reads raw bytes from the read key's
 * channel and hands them to notify. onOutput writes encrypted records to the write key's channel
 * and waits on its selector when nothing is accepted. End of stream is reported as
 * RemoteTunnelException.
 */
package com.jalvelio.network.ssl;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Interface to some concrete SSLProvider */
public abstract class AsyncSSLProvider extends AbstractSSLProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(AsyncSSLProvider.class);

    AsyncSSLProvider(
            int connectionNumber,
            SelectionKey rKey,
            SelectionKey wKey,
            SSLEngine engine,
            int bufferSize,
            StringResource strRes) {
        super(connectionNumber, rKey, wKey, engine, bufferSize, strRes);
    }

    @Override
    public void onOutput(ByteBuffer encrypted) {
        LOGGER.trace("onOutput: remaining={}", encrypted.remaining());
        try {
            // A zero-byte write means the channel's send buffer is full, so the thread blocks in
            // select() until the selector reports a ready key.
            while (encrypted.hasRemaining()) {
                LOGGER.trace("onOutput1: remaining={}", encrypted.remaining());
                int written = ((WritableByteChannel) this.getWriteKey().channel()).write(encrypted);
                LOGGER.trace("onOutput2: remaining={} written={}", encrypted.remaining(), written);
                if (written == 0 && this.getWriteKey().selector() != null) {
                    LOGGER.trace("onOutput3: selecting");
                    int n = this.getWriteKey().selector().select();
                    LOGGER.trace("onOutput4: selected n={}", n);
                }
            }
        } catch (IOException ex) {
            LOGGER.trace("onOutput: whoops", ex);
            // Made unchecked so it can leave wrap(), where runSslEngine catches it and closes the
            // provider.
            throw new IllegalStateException(ex);
        }
    }

    public void processInput() throws IOException, RemoteTunnelException {
        // A fresh buffer on each read, because notify holds it until the IO worker has copied it.
        ByteBuffer buffer = ByteBuffer.allocate(this.getBufferSize());
        int bytes = ((ReadableByteChannel) this.getReadKey().channel()).read(buffer);
        // At end of stream closing is set first so queued fill loops stop, and a failure from
        // closeInbound is attached as suppressed.
        if (bytes == -1) {
            this.peerClosedConnection();
            RemoteTunnelException ex =
                    new RemoteTunnelException("Connection " + this.getConnectionNumber() + " closed");
            try {
                this.closeInbound();
            } catch (Exception ex2) {
                ex.addSuppressed(ex2);
            }
            throw ex;
        }
        buffer.flip();
        this.notify(buffer);
    }
}
