package com.jalvelio.network.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.common.PropertiesStringResource;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One tunnel connection's TLS client against a loopback peer.
 */
class SSLProviderTest {

    private static final String REQUEST = "GET / HTTP/1.1\r\n\r\n";

    /** A self-signed key that both sides trust; as a server it issues no TLS 1.3 session tickets. */
    private static SSLContext context;

    private Client client;

    @BeforeAll
    static void createKey(@TempDir Path dir) throws Exception {
        Path store = dir.resolve("peer.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "EC", "-alias", "peer", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance(store.toFile(), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Sessions kept longer than a ticket may live get no ticket.
        context.getServerSessionContext().setSessionTimeout(8 * 24 * 60 * 60);
    }

    @AfterEach
    void closeClient() {
        if (this.client != null) {
            this.client.close();
        }
    }

    /** Counts onSuccess down; its input is read on its own thread, as the tunnel's data processor does. */
    private static class Client extends SSLProvider {
        final CountDownLatch success = new CountDownLatch(1);

        Client(SocketChannel channel, SSLEngine engine) throws Exception {
            super(1, channel.register(Selector.open(), SelectionKey.OP_READ), channel.register(Selector.open(), SelectionKey.OP_WRITE),
                    engine, 32 * 1024, new PropertiesStringResource(), REQUEST.getBytes(StandardCharsets.US_ASCII));
            Thread reader = new Thread(() -> {
                try (Selector selector = this.getReadKey().selector()) {
                    while (channel.isOpen()) {
                        selector.select();
                        selector.selectedKeys().clear();
                        this.processInput();
                    }
                } catch (Exception ex) {
                    // closed
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        @Override
        public void onSuccess() {
            this.success.countDown();
        }
    }

    /**
     * Connects a client to a TLS peer on the platform socket that speaks only protocol, and
     * returns the peer's plain socket once the peer has read the client's request.
     */
    private Socket connect(ServerSocket platform, String protocol) throws Exception {
        SocketChannel channel = SocketChannel.open(new InetSocketAddress(platform.getInetAddress(), platform.getLocalPort()));
        channel.configureBlocking(false);
        SSLEngine engine = context.createSSLEngine("127.0.0.1", platform.getLocalPort());
        engine.setUseClientMode(true);
        this.client = new Client(channel, engine);
        Socket accepted = platform.accept();
        accepted.setSoTimeout(5_000);
        SSLSocket peer = (SSLSocket) context.getSocketFactory().createSocket(accepted, null, accepted.getPort(), false);
        peer.setUseClientMode(false);
        peer.setEnabledProtocols(new String[] {protocol});
        byte[] request = new byte[REQUEST.length()];
        new DataInputStream(peer.getInputStream()).readFully(request);
        assertEquals(REQUEST, new String(request, StandardCharsets.US_ASCII));
        return accepted;
    }

    @Test
    void tls13HandshakeEndingInTheClientsWrapReportsSuccess() throws Exception {
        try (ServerSocket platform = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket peer = connect(platform, "TLSv1.3")) {
            assertTrue(this.client.success.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void tls12HandshakeEndingInTheClientsUnwrapSendsTheRequest() throws Exception {
        try (ServerSocket platform = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket peer = connect(platform, "TLSv1.2")) {
            // The peer has read the request, which waited for the handshake to end.
            assertTrue(this.client.success.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void closeSendsCloseNotify() throws Exception {
        try (ServerSocket platform = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket peer = connect(platform, "TLSv1.3")) {
            this.client.close();
            // Read past the peer's TLS layer: the encrypted close_notify, a record of type 23 in
            // TLS 1.3, comes before the end of the stream.
            assertEquals(23, peer.getInputStream().read());
        }
    }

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
