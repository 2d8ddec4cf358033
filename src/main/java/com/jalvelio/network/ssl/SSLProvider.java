package com.jalvelio.network.ssl;

import com.jalvelio.common.StringResource;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLEngine;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client side of one platform tunnel connection: TLS over a non-blocking socket channel. Once
 * the engine runs, the tunnel request is sent; the HTTP response header the platform answers with
 * is consumed here, and only a 101 (switching protocols) opens the tunnel. Everything after that
 * header goes to the {@link SSLResponseProcessor}.
 * <p>
 * A failure (TLS error, refused tunnel, peer close) ends the input side of the socket, so the
 * reader selecting on {@link #getReadKey()} is woken and {@link #processInput()} reports it.
 */
public class SSLProvider extends AsyncSSLProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLProvider.class);

    /** Longest response header accepted from the platform before the tunnel opens. */
    private static final int MAX_RESPONSE_HEADER = 16 * 1024;
    private static final int HTTP_SWITCHING_PROTOCOLS = 101;

    private enum State { AWAITING_RESPONSE, OPEN, FAILED }

    /** Only touched on the IO worker thread. */
    private State state = State.AWAITING_RESPONSE;
    /**
     * A heap buffer of 16384 bytes, so array() below is always available.
     */
    private final ByteBuffer responseHeader = ByteBuffer.allocate(MAX_RESPONSE_HEADER);

    private volatile SSLResponseProcessor responseProcessor;
    private volatile Exception failure;
    private volatile boolean closeRequested;

    /**
     * Queues the engine's first run and the tunnel request; the request goes out as soon as the
     * handshake lets application data through.
     */
    SSLProvider(int connectionNumber,
                SelectionKey rKey,
                SelectionKey wKey,
                SSLEngine engine,
                int bufferSize,
                StringResource strRes,
                byte[] tunnelRequest) {
        super(connectionNumber, rKey, wKey, engine, bufferSize, strRes);
        Preconditions.checkNotNull(tunnelRequest, "tunnelRequest");
        this.start();
        this.sendAsync(ByteBuffer.wrap(tunnelRequest));
    }

    /**
     * Sets who receives the tunnel's data. Until it is set, received data stays buffered.
     */
    public void setResponseProcessor(SSLResponseProcessor responseProcessor) {
        this.responseProcessor = Preconditions.checkNotNull(responseProcessor, "responseProcessor");
    }

    /**
     * Reports a recorded failure before reading, so the reader ends with the cause rather than
     * with a plain end of stream.
     */
    @Override
    public void processInput() throws IOException, RemoteTunnelException {
        Exception recorded = this.failure;
        if (recorded != null) {
            this.peerClosedConnection();
            throw new RemoteTunnelException("Connection " + this.getConnectionNumber() + " failed", recorded);
        }
        super.processInput();
    }

    @Override
    public void onInput(ByteBuffer data) {
        if (this.state == State.AWAITING_RESPONSE) {
            this.readResponseHeader(data);
        }
        // In the FAILED state all further data is dropped. Once the header is read, the bytes left
        // in data reach the processor in this same call.
        if (this.state != State.OPEN) {
            return;
        }
        SSLResponseProcessor processor = this.responseProcessor;
        if (processor == null) {
            LOGGER.trace("conn={} {} bytes kept until a processor is set", this.getConnectionNumber(), data.remaining());
            return;
        }
        // Offers the data until the processor stops taking any, so several small commands that
        // arrived in one record are all handled now.
        while (data.hasRemaining()) {
            int before = data.remaining();
            processor.onDataReceive(data);
            // Stops when the processor takes nothing, so a partial command waits for more data
            // instead of looping.
            if (data.remaining() == before) {
                break;
            }
        }
    }

    /**
     * Collects the response header up to its blank line and checks its status line; the bytes
     * after the header are left in data.
     */
    private void readResponseHeader(ByteBuffer data) {
        // Copies one byte at a time, so no byte after the blank line is taken from data.
        while (data.hasRemaining()) {
            if (!this.responseHeader.hasRemaining()) {
                this.fail(new RemoteTunnelException("Tunnel response header longer than " + MAX_RESPONSE_HEADER + " bytes"));
                return;
            }
            this.responseHeader.put(data.get());
            if (endsWithBlankLine(this.responseHeader)) {
                String header = new String(this.responseHeader.array(), 0, this.responseHeader.position(),
                        StandardCharsets.ISO_8859_1);
                // The header ends with CR LF, so indexOf never returns -1. A header that is only a
                // blank line gives an empty status line, which parseStatus rejects.
                String statusLine = header.substring(0, header.indexOf("\r\n"));
                int status = parseStatus(statusLine);
                if (status == HTTP_SWITCHING_PROTOCOLS) {
                    LOGGER.debug("Remote tunnel connection {} opened", this.getConnectionNumber());
                    this.state = State.OPEN;
                } else {
                    this.fail(new RemoteTunnelException("Tunnel request refused: " + statusLine));
                }
                return;
            }
        }
    }

    private static boolean endsWithBlankLine(ByteBuffer buffer) {
        int end = buffer.position();
        byte[] bytes = buffer.array();
        // Needs at least four bytes, so no index goes below zero.
        return end >= 4 && bytes[end - 4] == '\r' && bytes[end - 3] == '\n' && bytes[end - 2] == '\r' && bytes[end - 1] == '\n';
    }

    /**
     * @return the status code of an "HTTP/1.x NNN reason" line, or -1 when the line is not one
     */
    static int parseStatus(String statusLine) {
        // Example: "HTTP/1.1 101 Switching Protocols" gives 101, "HTTP/1.1 101" with no reason
        // also gives 101, and "HTTP/1.1 1010 x" gives -1.
        String[] parts = statusLine.split(" ", 3);
        if (parts.length < 2 || !parts[0].startsWith("HTTP/") || parts[1].length() != 3) {
            return -1;
        }
        try {
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException ex) {
            return -1;
        }
    }

    @Override
    public void onFailure(Exception failure) {
        this.fail(failure);
    }

    @Override
    public void onSuccess() {
        LOGGER.debug("Remote tunnel connection {} TLS handshake finished", this.getConnectionNumber());
    }

    /**
     * The engine reports closed both after our own close and after the peer's close_notify; only
     * the second ends the input here.
     */
    @Override
    public void onClosed() {
        if (!this.closeRequested) {
            LOGGER.debug("Remote tunnel connection {} closed by the platform", this.getConnectionNumber());
            this.peerClosedConnection();
            this.endInput();
        }
    }

    @Override
    public void close() {
        // Must be set before super.close(), so onClosed() does not treat our own close as the
        // platform's.
        this.closeRequested = true;
        super.close();
    }

    /**
     * Records the first failure, stops further engine work and wakes the reader.
     */
    private void fail(Exception cause) {
        // Later failures still set FAILED and are logged, but the first cause is the one
        // processInput() reports.
        if (this.failure == null) {
            this.failure = cause;
        }
        this.state = State.FAILED;
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Remote tunnel connection {} failed", this.getConnectionNumber(), cause);
        } else {
            LOGGER.debug("Remote tunnel connection {} failed: {}", this.getConnectionNumber(), cause.getMessage());
        }
        this.peerClosedConnection();
        this.endInput();
    }

    /**
     * Shuts the input side of the socket, which makes the read key ready with end of stream.
     */
    private void endInput() {
        try {
            ((SocketChannel) this.getReadKey().channel()).shutdownInput();
        } catch (IOException ex) {
            LOGGER.trace("conn={} could not shut down input", this.getConnectionNumber(), ex);
        }
    }
}
