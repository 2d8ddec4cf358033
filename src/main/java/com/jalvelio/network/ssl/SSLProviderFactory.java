/*
 * Each call to create builds a new TLS context, opens a socket (directly or through an HTTP
 * proxy's CONNECT), switches it to non-blocking mode, registers it on a read selector and a write
 * selector, sets up a client TLS engine and hands all of these, with the tunnel request bytes, to
 * a new SSLProvider. The proxy exchange is done while the socket still blocks, so only the TLS
 * stream follows it. Failures while connecting become RemoteTunnelException after the channel and
 * selectors opened so far are closed. The fields are set once in the constructor and only read
 * afterwards.
 */
package com.jalvelio.network.ssl;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.backuppayload.oio.HostAddress;
import com.jalvelio.common.StringResource;
import com.jalvelio.shared.utils.KeyStoreUtils;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.Channels;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens tunnel connections to one platform host: a socket (through an HTTP proxy when the proxy
 * supplier names one), a client TLS engine checked against the host name, and the tunnel request
 * that carries the account credentials.
 */
public class SSLProviderFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(SSLProviderFactory.class);

    /** {@value} The platform end point a tunnel connection asks for. */
    static final String TUNNEL_PATH = "/api/client/tunnel";
    /** {@value} The protocol the tunnel request upgrades to. */
    static final String TUNNEL_PROTOCOL_V1 = "com.talrotro.tunnel.remote/1";

    private static final int DEFAULT_HTTPS_PORT = 443;
    /**
     * Applies to each socket connect, so with a proxy it applies again to each proxy address
     * tried.
     */
    private static final int CONNECT_TIMEOUT_MS = 30000;
    /**
     * Caps the proxy's CONNECT response header, counted in bytes read.
     */
    private static final int MAX_PROXY_RESPONSE_HEADER = 16 * 1024;

    /**
     * Used for the proxy lookup, the direct connect, the CONNECT target, the TLS engine's peer
     * name and the Host header.
     */
    private final String host;
    private final int port;
    private final AccountCredentials credentials;
    private final String userAgent;
    private final StringResource strRes;
    private final SecureRandom secureRandom;
    private final ProxySupplier proxySupplier;

    /**
     * @param port the platform port; zero or less means the HTTPS default
     */
    public SSLProviderFactory(String host, int port, AccountCredentials credentials, String userAgent,
                              StringResource strRes, SecureRandom secureRandom, ProxySupplier proxySupplier) {
        this.host = Preconditions.checkNotNull(host, "host");
        // For example, a port of 0 or -1 becomes 443, and then the Host header carries the bare
        // host.
        this.port = port > 0 ? port : DEFAULT_HTTPS_PORT;
        this.credentials = Preconditions.checkNotNull(credentials, "credentials");
        this.userAgent = Preconditions.checkNotNull(userAgent, "userAgent");
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        // A null value is passed on to SSLContext.init, which then uses its default source of
        // randomness.
        this.secureRandom = secureRandom;
        // A null supplier is replaced so that connect can call getProxy without a null check.
        this.proxySupplier = proxySupplier != null ? proxySupplier : ProxySupplier.disabled();
    }

    /**
     * Connects and starts the TLS handshake. The handshake and the tunnel request complete
     * asynchronously, driven by whoever selects on the provider's read key.
     *
     * @throws RemoteTunnelException when the connection cannot be made
     */
    public SSLProvider create(int connectionNumber) throws RemoteTunnelException {
        // Built before any socket is opened, so a TLS setup failure leaves nothing to close; each
        // call loads the key store again.
        SSLContext sslContext = createSSLContext();
        SocketChannel channel = null;
        Selector readSelector = null;
        Selector writeSelector = null;
        try {
            // The channel comes back connected and still blocking, which the proxy exchange relies
            // on.
            channel = connect();
            channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
            channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
            // Must come before register, which throws IllegalBlockingModeException for a blocking
            // channel.
            channel.configureBlocking(false);
            // Read and write readiness get separate selectors, so a thread can wait on one key
            // without being woken by the other.
            readSelector = Selector.open();
            writeSelector = Selector.open();
            SelectionKey rKey = channel.register(readSelector, SelectionKey.OP_READ);
            SelectionKey wKey = channel.register(writeSelector, SelectionKey.OP_WRITE);

            // Passing host and port gives the engine the peer name used for the certificate host
            // name check enabled below.
            SSLEngine engine = sslContext.createSSLEngine(host, port);
            engine.setUseClientMode(true);
            SSLParameters parameters = engine.getSSLParameters();
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            engine.setSSLParameters(parameters);
            engine.beginHandshake();
            // One size large enough for both encrypted packets and decrypted application data.
            int bufferSize = Math.max(engine.getSession().getPacketBufferSize(),
                    engine.getSession().getApplicationBufferSize());

            LOGGER.debug("Remote tunnel connection {} connected to {}:{}", connectionNumber, host, port);
            return new SSLProvider(connectionNumber, rKey, wKey, engine, bufferSize, strRes, tunnelRequest());
        } catch (IOException ex) {
            // Any of these may still be null, depending on which step threw; closeQuietly skips
            // nulls.
            closeQuietly(channel);
            closeQuietly(readSelector);
            closeQuietly(writeSelector);
            throw new RemoteTunnelException("Failed to connect remote tunnel to " + host + ":" + port, ex);
        }
    }

    private SSLContext createSSLContext() throws RemoteTunnelException {
        try {
            KeyStore keyStore = KeyStoreUtils.initKeyStore();
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(KeyStoreUtils.getKeyManagers(keyStore), KeyStoreUtils.getTrustManagers(keyStore), secureRandom);
            return context;
        } catch (GeneralSecurityException ex) {
            throw new RemoteTunnelException("Failed to set up TLS for the remote tunnel", ex);
        }
    }

    /**
     * A blocking connect, directly or through an HTTP proxy's CONNECT; other proxy protocols are
     * logged and bypassed, as the payload connections do.
     */
    private SocketChannel connect() throws IOException {
        // A proxy of a protocol other than HTTP is not used; the code falls through to a direct
        // connect after the warning.
        Optional<ProxySupplier.Proxy> proxy = proxySupplier.getProxy(new HostAddress(host), port);
        if (proxy.isPresent()) {
            if (proxy.get().protocol() == ProxySupplier.Protocol.HTTP) {
                LOGGER.debug("Using proxy {} for the remote tunnel to {}:{}", proxy.get(), host, port);
                return connectThroughProxy(proxy.get());
            }
            LOGGER.warn(strRes.format("proxy.protocol.0.not.supported", proxy.get().protocol().name()));
        }
        return open(new InetSocketAddress(host, port));
    }

    private static SocketChannel open(InetSocketAddress address) throws IOException {
        SocketChannel channel = SocketChannel.open();
        try {
            // Connects through socket() because SocketChannel.connect takes no timeout; a failed
            // connect closes the channel before rethrowing.
            channel.socket().connect(address, CONNECT_TIMEOUT_MS);
            return channel;
        } catch (IOException ex) {
            closeQuietly(channel);
            throw ex;
        }
    }

    private SocketChannel connectThroughProxy(ProxySupplier.Proxy proxy) throws IOException {
        IOException failure = null;
        // Proxy addresses are tried in order and the first that connects and accepts CONNECT is
        // returned; for example, if the first address refuses and the second answers 200, the
        // second channel is returned.
        for (InetAddress proxyHost : proxy.hosts()) {
            SocketChannel channel = null;
            try {
                channel = open(new InetSocketAddress(proxyHost, proxy.port()));
                requestProxyTunnel(channel, proxy);
                return channel;
            } catch (IOException ex) {
                LOGGER.debug("Proxy {}:{} failed for the remote tunnel", proxyHost.getHostAddress(), proxy.port(), ex);
                closeQuietly(channel);
                if (failure == null) {
                    failure = ex;
                } else {
                    failure.addSuppressed(ex);
                }
            }
        }
        // The first failure is thrown with later ones attached as suppressed; an empty address
        // list gives its own exception.
        throw failure != null ? failure : new IOException("Proxy has no address");
    }

    /**
     * Sends CONNECT on the still blocking channel and reads the proxy's response header byte by
     * byte, so no byte of the tunnelled stream is consumed.
     */
    private void requestProxyTunnel(SocketChannel channel, ProxySupplier.Proxy proxy) throws IOException {
        String target = host + ":" + port;
        StringBuilder request = new StringBuilder()
                .append("CONNECT ").append(target).append(" HTTP/1.1\r\n")
                .append("Host: ").append(target).append("\r\n");
        if (proxy.credentials().isPresent()) {
            ProxySupplier.Credentials pc = proxy.credentials().get();
            // Basic credentials split at the first colon, so one in the username would change
            // where the password starts; this throws IllegalArgumentException, which the
            // IOException handler of the address loop does not catch.
            Preconditions.checkArgument(pc.username().indexOf(':') < 0, "username may not contain :");
            request.append("Proxy-Authorization: Basic ")
                    .append(basic(pc.username(), new String(pc.password()), StandardCharsets.ISO_8859_1))
                    .append("\r\n");
        }
        request.append("\r\n");
        // A blocking write, so the whole request is sent before the response is read.
        Channels.newOutputStream(channel).write(request.toString().getBytes(StandardCharsets.ISO_8859_1));

        InputStream in = Channels.newInputStream(channel);
        StringBuilder header = new StringBuilder();
        // Reads a byte at a time so nothing after the blank line is consumed. The length is
        // checked before each append, so at most 16384 bytes are kept; one more byte without the
        // blank line throws.
        while (!header.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new IOException("Proxy closed the connection during CONNECT");
            }
            if (header.length() >= MAX_PROXY_RESPONSE_HEADER) {
                throw new IOException("Proxy response header too long");
            }
            header.append((char) b);
        }
        String statusLine = header.substring(0, header.indexOf("\r\n"));
        int status = SSLProvider.parseStatus(statusLine);
        // Only 2xx opens the tunnel: "HTTP/1.1 200 Connection established" passes, a 407 fails,
        // and a malformed line parses to -1 and fails too.
        if (status < 200 || status > 299) {
            throw new IOException("Proxy refused CONNECT to " + target + ": " + statusLine);
        }
    }

    /**
     * The HTTP upgrade request that opens the tunnel, authenticated as the storage platform API
     * is, with the account id and encryption key.
     */
    private byte[] tunnelRequest() {
        // For example, port 8443 gives "host:8443", while 443 gives just the host.
        String hostHeader = port == DEFAULT_HTTPS_PORT ? host : host + ":" + port;
        // The Upgrade and Connection headers ask the platform to switch protocols; SSLProvider
        // waits for the 101 answer before passing any data on.
        String request = "GET " + TUNNEL_PATH + " HTTP/1.1\r\n"
                + "Host: " + hostHeader + "\r\n"
                + "User-Agent: " + userAgent + "\r\n"
                + "Authorization: Basic "
                + basic(String.valueOf(credentials.getAccountId()), credentials.getEncryptionKey(), StandardCharsets.UTF_8)
                + "\r\n"
                + "Connection: Upgrade\r\n"
                + "Upgrade: " + TUNNEL_PROTOCOL_V1 + "\r\n"
                + "\r\n";
        return request.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Base64 of "username:password" in the given charset; for example "a" and "b" give "YTpi".
     */
    private static String basic(String username, String password, java.nio.charset.Charset charset) {
        return Base64.getEncoder().encodeToString((username + ":" + password).getBytes(charset));
    }

    /**
     * Tolerates null and logs a close failure only at trace level, so cleanup never hides the
     * original exception.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                LOGGER.trace("Error closing {}", closeable, ex);
            }
        }
    }
}
