package com.jalvelio.cloud;

import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.proxy.Protocol;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.proxy.ProxyModel;
import com.jalvelio.service.proxy.ProxyModelIO;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.ConnectionTimeoutSetting;
import com.jalvelio.shared.utils.Attix5HostnameVerifier;
import com.jalvelio.shared.utils.KeyStoreUtils;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.common.primitives.Ints;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.SSLContext;

import nl.altindag.ssl.util.HostnameVerifierUtils;

import org.eclipse.jetty.client.AbstractConnectionPool;
import org.eclipse.jetty.client.BasicAuthentication;
import org.eclipse.jetty.client.Destination;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpProxy;
import org.eclipse.jetty.client.Origin;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The one Jetty HttpClient that the storage platform clients (and the data store agent client)
 * send their requests on. TLS trusts the client's own {@code ./keystore} ({@link KeyStoreUtils}, used
 * as key and trust store, as the OIO payload path and the tunnel use it), idle, connect and address
 * resolution timeouts follow the {@code connection.timeout} setting, the proxy comes from the stored
 * {@link ProxyModel} and every request carries the client's User-Agent.
 * <p>
 * The client is built on first use. When the settings are replaced ({@link SettingsChangedEvent})
 * the timeout is read again, and so is the proxy model; a changed proxy model gives a new client,
 * and the old one is stopped once its connections have finished.
 */
@Component
public class ConnectionServiceImpl implements ConnectionService {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionServiceImpl.class);
    /** How often a replaced client is checked for connections still in use before it is stopped */
    private static final long RETIRE_POLL_MILLIS = TimeUnit.SECONDS.toMillis(5);

    private final ClientUserAgent userAgent;
    private final ConnectionTimeoutSetting connectionTimeoutSetting;
    private final Supplier<SettingStore> settingStoreSupplier;
    private final Supplier<ProxyModel> proxyModelSupplier;

    /** The client in use and the proxy model it was built with; both guarded by this */
    private HttpClient httpClient;
    /**
     * Compared with equals against each newly loaded model to decide whether the client must be
     * rebuilt.
     */
    private ProxyModel proxyModel;
    /**
     * Zero until the first get(); after that always positive.
     */
    private long timeoutInMillis;

    @Autowired
    public ConnectionServiceImpl(
            ClientUserAgent userAgent,
            ConnectionTimeoutSetting connectionTimeoutSetting,
            ObjectProvider<AccountSettingsManager> accountSettingsManager,
            ProxyModelIO proxyModelIO,
            EventBus eventBus) {
        // The account settings manager is looked up only when the timeout is read, so it may itself
        // depend on the storage platform beans that use this service.
        this(userAgent, connectionTimeoutSetting, () -> accountSettingsManager.getObject().getSettingStore(), proxyModelIO::load);
        // Registered only after construction is complete, so no settings event reaches a
        // half-built object.
        eventBus.register(this);
    }

    ConnectionServiceImpl(
            ClientUserAgent userAgent,
            ConnectionTimeoutSetting connectionTimeoutSetting,
            Supplier<SettingStore> settingStoreSupplier,
            Supplier<ProxyModel> proxyModelSupplier) {
        // Null arguments fail here rather than on first use.
        this.userAgent = Preconditions.checkNotNull(userAgent, "userAgent");
        this.connectionTimeoutSetting = Preconditions.checkNotNull(connectionTimeoutSetting, "connectionTimeoutSetting");
        this.settingStoreSupplier = Preconditions.checkNotNull(settingStoreSupplier, "settingStoreSupplier");
        this.proxyModelSupplier = Preconditions.checkNotNull(proxyModelSupplier, "proxyModelSupplier");
    }

    @Override
    public synchronized HttpClient get() {
        // Built lazily. The method is synchronized, so concurrent first callers share one client.
        if (httpClient == null) {
            // Read before the client is created, because createClient applies it.
            timeoutInMillis = readTimeout(settingStoreSupplier.get());
            proxyModel = proxyModelSupplier.get();
            httpClient = createClient(proxyModel, timeoutInMillis);
        }
        return httpClient;
    }

    /**
     * Applies to the client in use at once: new connections get the new connect and idle timeouts.
     */
    @Override
    public synchronized void setTimeoutInMillis(int timeoutInMillis) {
        // Zero or negative is rejected. The settings handler passes values through readTimeout,
        // which never returns one.
        Preconditions.checkArgument(timeoutInMillis > 0, "timeoutInMillis must be positive");
        this.timeoutInMillis = timeoutInMillis;
        if (httpClient != null) {
            applyTimeout(httpClient, timeoutInMillis);
        }
        LOGGER.debug("Connection timeout set to {} milliseconds", timeoutInMillis);
    }

    @Override
    public synchronized long getTimeoutInMillis() {
        get();
        return timeoutInMillis;
    }

    /**
     * True when the proxy model the client was built with is enabled and names a host.
     */
    @Override
    public synchronized boolean isProxyConfigured() {
        get();
        // Reflects the model the client was built with, not the latest stored one.
        return isEnabled(proxyModel);
    }

    @Subscribe
    private void handleSettingsChanged(SettingsChangedEvent event) {
        // The replaced client is handed to retire after the lock is released; retire only starts a
        // background thread.
        HttpClient replaced = null;
        synchronized (this) {
            if (httpClient == null) {
                // Nothing built yet: the first get() reads both.
                return;
            }
            // Taken from the event's new settings rather than the supplier. The monitor is
            // reentrant, so the synchronized call is allowed inside this block.
            setTimeoutInMillis(readTimeout(event.getNewSettings()));
            ProxyModel latest = proxyModelSupplier.get();
            // An unchanged proxy model keeps the same client and its open connections.
            if (!latest.equals(proxyModel)) {
                LOGGER.info("Proxy settings changed, the storage platform connection is rebuilt");
                replaced = httpClient;
                proxyModel = latest;
                // Built while the lock is held, so get() callers wait here and never receive the
                // old client afterwards.
                httpClient = createClient(proxyModel, timeoutInMillis);
            }
        }
        if (replaced != null) {
            retire(replaced);
        }
    }

    /**
     * A stored value that is not positive would disable the timeouts; the default is used instead.
     */
    private int readTimeout(SettingStore settings) {
        long value = connectionTimeoutSetting.getValue(settings);
        // For example 0 or -5 gives the default. A stored value above Integer.MAX_VALUE becomes
        // 2147483647 ms instead of wrapping to a negative number.
        return Ints.saturatedCast(value > 0 ? value : ConnectionTimeoutSetting.DEFAULT);
    }

    private HttpClient createClient(ProxyModel proxy, long timeout) {
        ClientConnector connector = new ClientConnector();
        connector.setSslContextFactory(createSslContextFactory());
        // Each client gets its own connector and TLS context, so a rebuild reads the keystore
        // again.
        HttpClient client = new HttpClient(new HttpClientTransportOverHTTP(connector));
        client.setUserAgentField(new HttpField(HttpHeader.USER_AGENT, userAgent.getAgent()));
        // Timeouts and proxy are set before start.
        applyTimeout(client, timeout);
        if (isEnabled(proxy)) {
            configureProxy(client, proxy);
        }
        try {
            // start declares a checked Exception; a failure is rethrown unchecked, and get() then
            // has no client to return.
            client.start();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to start the storage platform HTTP client", e);
        }
        return client;
    }

    private static void applyTimeout(HttpClient client, long timeout) {
        client.setConnectTimeout(timeout);
        client.setIdleTimeout(timeout);
        client.setAddressResolutionTimeout(timeout);
    }

    /**
     * The key and trust material is the client's own keystore. Host names are checked by the
     * client's verifier, which accepts certificates issued by the platform's own authorities and
     * otherwise checks the name as usual.
     */
    private static SslContextFactory.Client createSslContextFactory() {
        try {
            KeyStore keyStore = KeyStoreUtils.initKeyStore();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(KeyStoreUtils.getKeyManagers(keyStore), KeyStoreUtils.getTrustManagers(keyStore), new SecureRandom());
            SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
            sslContextFactory.setSslContext(sslContext);
            // With no endpoint identification algorithm, the host name is checked only by the
            // verifier set on the next line.
            sslContextFactory.setEndpointIdentificationAlgorithm(null);
            sslContextFactory.setHostnameVerifier(Attix5HostnameVerifier.create(HostnameVerifierUtils.createDefault()));
            return sslContextFactory;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to set up TLS from " + KeyStoreUtils.keyStorePath(), e);
        }
    }

    private static boolean isEnabled(ProxyModel proxy) {
        // A disabled model, or a host name that is missing, empty or only spaces, means no proxy.
        return proxy.isEnabled() && proxy.getHostname().map(String::trim).filter(h -> !h.isEmpty()).isPresent();
    }

    /**
     * HTTP or HTTPS proxy (HTTPS connects to the proxy with TLS); the bypass list becomes the
     * excluded addresses, and stored credentials are sent as Basic proxy authorization.
     */
    private static void configureProxy(HttpClient client, ProxyModel proxy) {
        // get() cannot fail here, because this is called only after isEnabled found a non-blank
        // host name.
        String host = proxy.getHostname().get().trim();
        // A missing protocol is treated as HTTP.
        boolean secure = proxy.getProtocol().orElse(Protocol.HTTP) == Protocol.HTTPS;
        HttpProxy httpProxy = new HttpProxy(new Origin.Address(host, proxy.getPort()), secure);
        // Entries are trimmed and blank ones dropped before they become excluded addresses.
        proxy.getBypassList().stream()
                .map(String::trim)
                .filter(entry -> !entry.isEmpty())
                .forEach(httpProxy.getExcludedAddresses()::add);
        client.getProxyConfiguration().addProxy(httpProxy);

        Optional<CredentialsModel> credentials = proxy.getAuthenticatedCredentials();
        // Without a username no proxy authorization is sent. A null password is sent as an empty
        // one.
        credentials.filter(c -> c.getUsername() != null).ifPresent(c -> client.getAuthenticationStore().addAuthenticationResult(
                new BasicAuthentication.BasicResult(httpProxy.getURI(), HttpHeader.PROXY_AUTHORIZATION,
                        c.getUsername(), c.getPassword() == null ? "" : c.getPassword())));
        // Logs host, port and bypass list but no credentials.
        LOGGER.info("Storage platform connections use proxy {}:{} (bypass {})", host, proxy.getPort(), proxy.getBypassList());
    }

    /**
     * Stops a replaced client once none of its destinations has a connection in use, so requests
     * and payload streams already running on it are not cut off.
     */
    private static void retire(HttpClient client) {
        // One thread per replaced client. It is a daemon thread, so a pending retirement does not
        // keep the JVM running.
        Thread thread = new Thread(() -> {
            try {
                // Polls every five seconds with no upper limit; a connection that stays busy keeps
                // the old client running.
                while (client.getDestinations().stream().anyMatch(ConnectionServiceImpl::hasActiveConnections)) {
                    Thread.sleep(RETIRE_POLL_MILLIS);
                }
                client.stop();
            } catch (InterruptedException e) {
                // The client is left unstopped and the interrupt flag is restored.
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOGGER.warn("Unable to stop the replaced storage platform HTTP client", e);
            }
        }, "storage-platform-client-retire");
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean hasActiveConnections(Destination destination) {
        // Pools that expose an active count use it. For any other pool, the destination counts as
        // busy while the pool is not empty, idle connections included.
        return destination.getConnectionPool() instanceof AbstractConnectionPool pool
                ? pool.getActiveConnectionCount() > 0
                : !destination.getConnectionPool().isEmpty();
    }
}
