package com.jalvelio.network.ssl;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvelio.common.PropertiesStringResource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.junit.jupiter.api.Test;

/**
 * One tunnel connection's TLS client against a loopback peer.
 */
class SSLProviderTest {

    @Test
    void connectionResetInTheHandshakeIsClosedAtOnce() throws Exception {
        try (ServerSocket platform = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            SocketChannel channel = SocketChannel.open(new InetSocketAddress(platform.getInetAddress(), platform.getLocalPort()));
            try (Socket accepted = platform.accept()) {
                // Closing with a zero linger resets the connection.
                accepted.setSoLinger(true, 0);
            }
            channel.configureBlocking(false);
            SelectionKey rKey = channel.register(Selector.open(), SelectionKey.OP_READ);
            SelectionKey wKey = channel.register(Selector.open(), SelectionKey.OP_WRITE);
            SSLEngine engine = SSLContext.getDefault().createSSLEngine("127.0.0.1", platform.getLocalPort());
            engine.setUseClientMode(true);
            new SSLProvider(1, rKey, wKey, engine, 32 * 1024, new PropertiesStringResource(), new byte[] {'x'});
            // The first record cannot be written, and the connection is closed well before close's one-minute wait.
            long deadline = System.currentTimeMillis() + 5_000;
            while (channel.isOpen() && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            assertFalse(channel.isOpen());
        }
    }
}
