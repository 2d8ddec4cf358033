/*
 * Keeps at most one remote tunnel worker alive for the current account. It starts, restarts or
 * stops that worker as account, settings and local web server events arrive on the event bus.
 * Handlers copy new values into one shared PlatformTunnelContext and set its restart flag when a
 * live tunnel must be replaced, then call refresh, which either closes the tunnel, leaves it
 * running or starts a worker on a single daemon thread. A scheduled check compares the worker's
 * last I/O time with a two-minute limit. Handlers, the check and close are synchronized, so
 * context changes and tunnel starts never interleave.
 */
package com.jalvelio.network;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformEndPoint;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.common.AccountChangedEvent;
import com.jalvelio.common.SettingsChangedEvent;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.UnauthorizedSettingsRetrieveEvent;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.common.tunnel.TunnelConnectionRegistry;
import com.jalvelio.dto.remote.RemoteTunnelAccessType;
import com.jalvelio.dto.remote.RemoteTunnelTransferModel;
import com.jalvelio.service.account.AccountService;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.service.proxy.ProxyModelFeatureService;
import com.jalvelio.service.remote.RemoteTunnelFeature;
import com.jalvelio.service.remote.RemoteTunnelService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.ApplicationInfo;
import com.jalvelio.shared.settings.RemoteTunnelAccessDisabledSetting;
import com.jalvelio.shared.settings.RemoteTunnelEnabledSetting;
import com.jalvelio.shared.web.LocalWebServerStartedEvent;
import com.jalvelio.shared.web.LocalWebServerStoppedEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.Closeable;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class PlatformTunnelManager implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlatformTunnelManager.class);
    private final AccountSettingsManager accountSettingsManager;
    private final StringResource strRes;
    private final RemoteTunnelFeature remoteTunnelFeature;
    private final RemoteTunnelService remoteTunnelService;
    private final SecureRandom secureRandom;
    private final AccountService accountService;
    private final RemoteTunnelAccessDisabledSetting remoteTunnelAccessDisabledSetting;
    private final RemoteTunnelEnabledSetting remoteTunnelManagementEnabledSetting;
    private final ProxyModelFeatureService proxyModelFeatureService;
    private final ProxySupplier proxySupplier;

    private final PlatformTunnelContext context;
    /**
     * Set once by getContext. The account and settings handlers and the scheduled check ignore
     * their triggers until then, so the context is first filled when a local web server start or
     * stop event arrives.
     */
    private boolean contextInitialized;
    /**
     * Non-null exactly while a tunnel is treated as running; refresh assigns it after submitting
     * the worker, and close sets it back to null.
     */
    private ExecutorService executor;
    /**
     * 120000 ms is two minutes, the same interval the scheduled processing check uses.
     */
    private final int TIMEOUT_MILLISECONDS = 120000;
    private PlatformTunnelWorker platformTunnelWorker;
    private TunnelConnectionRegistry.Registrar connectionRegistry;

    /**
     * Replaced with a fresh counter at each tunnel start and handed to the worker, which writes
     * I/O times into it; volatile so the scheduler thread reads the current reference.
     */
    private volatile AtomicLong ioTimestamp;

    public PlatformTunnelManager(ApplicationInfo applicationInfo,
                                 ClientUserAgent userAgent, 
                                 AccountSettingsManager accountSettingsManager,
                                 StringResource strRes,
                                 RemoteTunnelFeature remoteTunnelFeature,
                                 RemoteTunnelService remoteTunnelService,
                                 SecureRandom secureRandom,
                                 AccountService accountService,
                                 EventBus eventBus,
                                 RemoteTunnelAccessDisabledSetting remoteTunnelAccessDisabledSetting,
                                 RemoteTunnelEnabledSetting remoteTunnelManagementEnabledSetting,
                                 TunnelConnectionRegistry.Registrar connectionRegistry,
                                 ProxyModelFeatureService proxyModelFeatureService,
                                 ProxySupplier proxySupplier) {
        this.remoteTunnelAccessDisabledSetting = remoteTunnelAccessDisabledSetting;
        this.remoteTunnelManagementEnabledSetting = remoteTunnelManagementEnabledSetting;
        this.connectionRegistry = connectionRegistry;
        this.proxyModelFeatureService = proxyModelFeatureService;
        this.proxySupplier = proxySupplier;
        // Built once with the client version and user agent; the account, server, licence and
        // access fields are filled in later by getContext and the handlers.
        this.context = new PlatformTunnelContext(applicationInfo.getLongClientVersion(), userAgent);
        this.accountSettingsManager = accountSettingsManager;
        this.strRes = strRes;
        this.remoteTunnelFeature = remoteTunnelFeature;
        this.remoteTunnelService = remoteTunnelService;
        this.secureRandom = secureRandom;
        this.accountService = accountService;
        eventBus.register(this);
    }

    private URI getStorageServerURI() {
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        String storageServerAddress = StoragePlatform.STORAGE_SERVER_ADDRESS.getValue(settingStore);
        return getStorageServerURI(storageServerAddress);
    }

    /**
     * A malformed base URI is logged and yields null; with a null storage URI and no system
     * property override, the worker's connect loop returns without opening a connection.
     */
    private URI getStorageServerURI(String storageServerAddress) {
        String uri = new StoragePlatformEndPoint(storageServerAddress).getBaseUri();
        try {
            return new URI(uri);
        } catch (URISyntaxException e) {
            LOGGER.error(strRes.format("remote.tunnel.invalid.storage.server.address", uri), e);
            return null;
        }
    }

    /**
     * Loads credentials, servers, licence, access check and proxy state on the first call only;
     * later calls return the same object, which from then on changes only through the event
     * handlers. Absent credentials or account server are stored as null.
     */
    private PlatformTunnelContext getContext() {
        if (contextInitialized) {
            return context;
        }
        AccountInfo accountInfo = accountSettingsManager.getAccountInfo();
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        context.setCredentials(accountInfo.getAccountCredentials().orElse(null));
        context.setAccountServerAddress(accountInfo.getAccountServer().orElse(null));
        context.setStorageServerURI(getStorageServerURI());
        context.setTunnelLicensed(remoteTunnelFeature.isLicensed());
        context.setRemoteAccessCheck(getRemoteAccessCheck(settingStore));
        context.setProxyEnabled(proxyModelFeatureService.isEnabled());
        contextInitialized = true;
        return context;
    }

    /**
     * Priority order: a deny-all setting wins, then with tunnel management off access falls back
     * to the encryption key check, and only otherwise is the configured access type used. For
     * CUSTOM, a stored legacy password is preferred and paired with an MD5 digest; with no
     * password at all the error is logged and everything is denied. Any other access type throws
     * IllegalStateException out of the calling handler.
     */
    private RemoteAccessCheck getRemoteAccessCheck(SettingStore settingStore) {
        if (remoteTunnelService.shouldDenyAll(settingStore)) {
            return RemoteAccessCheck.DENY_ALL;
        }
        if(!remoteTunnelManagementEnabledSetting.getValue(settingStore)) {
            return RemoteAccessCheck.encryptionKeyAccessCheck(accountService);
        }
        RemoteTunnelTransferModel remoteTunnelSettings = remoteTunnelService.getRemoteTunnelSettings(settingStore);
        RemoteTunnelAccessType accessType = remoteTunnelSettings.getAccessType();
        switch (accessType) {
            case STORAGE_PLATFORM:
                return RemoteAccessCheck.STORAGE_PLATFORM;
            case CUSTOM:
                Optional<String> legacyPassword = remoteTunnelService.getLegacyPassword(settingStore);
                if (legacyPassword.isPresent()) {
                    return RemoteAccessCheck.customLegacy(legacyPassword.get(), getMd5(), accountService);
                }
                Optional<String> passwordOptional = remoteTunnelSettings.getPassword();
                if (passwordOptional.isPresent()) {
                    return RemoteAccessCheck.custom(passwordOptional.get(), accountService);
                }
                LOGGER.error(strRes.format("remote.tunnel.password.not.set"));
                return RemoteAccessCheck.DENY_ALL;
            default:
                throw new IllegalStateException("unknown remote tunnel access type: " + accessType);
        }
    }

    /**
     * A new digest per call, since MessageDigest instances keep state between updates. Every Java
     * platform must provide MD5, so the exception path is not expected to run.
     */
    private MessageDigest getMd5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first gate that fails closes any running tunnel and stops here. A pending restart also
     * closes the tunnel but carries on; because close clears the executor, the running check below
     * then fails and a new worker starts. For example, a web server start event sets the flag, so
     * a live tunnel is replaced by one using the new local address.
     */
    private void refresh() {
        PlatformTunnelContext context = getContext();
        if (context.isTunnelDisabled()) {
            LOGGER.info(strRes.format("remote.tunnel.disabled"));
            close();
            return;
        }
        if (!context.isAccountConfigured()) {
            LOGGER.info(strRes.format("remote.tunnel.disabled.no.account"));
            close();
            return;
        }
        if (!context.isTunnelLicensed()) {
            LOGGER.info(strRes.format("remote.tunnel.disabled.no.licence"));
            close();
            return;
        }
        if (context.isTunnelDisabledBySS()) {
            LOGGER.info(strRes.format("remote.tunnel.disabled.profiled"));
            close();
            return;
        }
        if (!context.isLocalWebServerRunning()) {
            LOGGER.info(strRes.format("remote.tunnel.disabled.no.local.webserver"));
            close();
            return;
        }
        if (context.isRestartRequired()) {
            LOGGER.info(strRes.format("remote.tunnel.restarting"));
            close();
        }
        if (isTunnelRunning()) {
            LOGGER.debug("Remote tunnel already running");
            return;
        }
        // One daemon thread named remote-tunnel-comms runs the worker's own loop; the worker opens
        // its data connections on a separate pool.
        ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
            Thread thread = ThreadControl.INSTANCE.newDaemonThread(r, "remote-tunnel-comms");
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        });
        LOGGER.debug("Creating a new remote tunnel");

        // Starting the timestamp at now keeps the scheduled check from treating the new tunnel as
        // stalled before its first I/O.
        ioTimestamp = new AtomicLong(System.currentTimeMillis());
        platformTunnelWorker = new PlatformTunnelWorker(context, strRes, secureRandom, accountService, connectionRegistry, ioTimestamp, proxySupplier);

        executor.execute(platformTunnelWorker);
        this.executor = executor;
    }

    private boolean isTunnelRunning() {
        return executor != null;
    }

    /**
     * Processing means less than TIMEOUT_MILLISECONDS since the last recorded I/O: with the last
     * write at 1000 ms, a check at 120999 ms counts as processing and one at 121000 ms does not.
     */
    private boolean isTunnelProcessing() {
        return !((System.currentTimeMillis() - ioTimestamp.get()) >= TIMEOUT_MILLISECONDS);
    }

    /**
     * First runs two minutes after startup, then two minutes after each run ends. A tunnel with no
     * I/O for the whole timeout gets the restart flag and a refresh, which replaces it if the
     * other gates still pass.
     */
    @Scheduled(initialDelay = 120000, fixedDelay = 120000)
    private synchronized void remoteTunnelProcessingCheck() {
        if (!contextInitialized || !isTunnelRunning())
            return;

        if (isTunnelProcessing()) {
            LOGGER.debug("Remote tunnel is processing");
        } else {
            LOGGER.debug("Remote tunnel is running but not processing, refreshing");
            context.setRestartRequired(true);
            refresh();
        }

    }

    /**
     * Stops the worker's data pool, then shuts down the comms executor, which interrupts the
     * worker's sleep loop. The finally block clears the executor and restart flag even if stopping
     * throws, so the next refresh can start a tunnel and a restart refresh just carried out is not
     * repeated.
     */
    @Override
    public synchronized void close() {
        try {
            LOGGER.debug("Closing");
            if(platformTunnelWorker != null) {
                platformTunnelWorker.stop();
            }
            PlatformTunnelWorker.close(executor);
        } finally {
            executor = null;
            context.setRestartRequired(false);
        }
    }

    /**
     * A new account ID, account server or licence state sets the restart flag. A new encryption
     * key alone only swaps the credentials: a running tunnel keeps going, and later connections
     * read the new key from the shared context. Nothing is refreshed when the event matches the
     * context.
     */
    @Subscribe
    private synchronized void handleAccountChanged(AccountChangedEvent event) {
        boolean changed = false;
        if (!contextInitialized) {
            LOGGER.debug("Remote tunnel context not yet initialised");
            return;
        }
        if (null != event.getNewAccountId() && null != event.getNewEncryptionKey()) {
            if (!Objects.equals(context.getAccountId(), event.getNewAccountId())) { 
                LOGGER.debug("Remote tunnel restart required (account changed)");
                context.setCredentials(new AccountCredentials(event.getNewAccountId(),event.getNewEncryptionKey()));
                context.setRestartRequired(true);
                changed = true;
            }
            if (!Objects.equals(context.getEncryptionKey(), event.getNewEncryptionKey())) {
                LOGGER.debug("Remote tunnel restart not required (encryption key changed)");
                context.setCredentials(new AccountCredentials(event.getNewAccountId(),event.getNewEncryptionKey()));
                changed = true;
            }
        } else if (null != context.getCredentials()) {
            LOGGER.debug("Remote tunnel restart required (no account)");
            context.setCredentials(null);
            changed = true;
        }
        if (!Objects.equals(context.getAccountServerAddress(), event.getNewAccountServerAddress())) {
            LOGGER.debug("Remote tunnel restart required (account server changed)");
            context.setAccountServerAddress(event.getNewAccountServerAddress());
            context.setStorageServerURI(getStorageServerURI());
            context.setRestartRequired(true);
            changed = true;
        }
        // Licensed means the event's licence list contains this feature's ID.
        boolean tunnelLicensed = event.getNewLicenses().contains(remoteTunnelFeature.getId());
        if (!Objects.equals(context.isTunnelLicensed(), tunnelLicensed)) {
            LOGGER.debug("Remote tunnel restart required (licence changed)");
            context.setTunnelLicensed(tunnelLicensed);
            context.setRestartRequired(true);
            changed = true;
        }
        if (changed) {
            refresh();
        }
    }

    @Subscribe
    private synchronized void handleSettingsChanged(SettingsChangedEvent event) {
        boolean changed = false;
        if (!contextInitialized) {
            LOGGER.debug("Remote tunnel context not yet initialised");
            return;
        }
        URI newStorageServerURI = getStorageServerURI(StoragePlatform.STORAGE_SERVER_ADDRESS.getValue(event.getNewSettings()));
        if (!Objects.equals(context.getStorageServerURI(), newStorageServerURI)) {
            LOGGER.debug("Remote tunnel restart required (storage server changed)");
            context.setStorageServerURI(newStorageServerURI);
            context.setRestartRequired(true);
            changed = true;
        }
        // The DENY_ALL and STORAGE_PLATFORM constants equal themselves, while other checks are new
        // objects on each call, so whether they count as unchanged depends on their own equals.
        RemoteAccessCheck newRemoteAccessCheck = getRemoteAccessCheck(event.getNewSettings());
        if (!Objects.equals(context.getRemoteAccessCheck(), newRemoteAccessCheck)) {
            LOGGER.debug("Remote tunnel restart not required (remote access settings changed)");
            context.setRemoteAccessCheck(newRemoteAccessCheck);
            changed = true;
        }
        boolean newRemoteAccessDisabled = remoteTunnelAccessDisabledSetting.getValue(event.getNewSettings());
        if (!Objects.equals(context.isTunnelDisabledBySS(), newRemoteAccessDisabled)) {
            LOGGER.debug("Remote tunnel restart not required (remote access settings changed)");
            context.setTunnelDisabledBySS(newRemoteAccessDisabled);
            changed = true;
        }
        if (!Objects.equals(context.isProxyEnabled(), proxyModelFeatureService.isEnabled())) {
            LOGGER.debug("Remote tunnel restart required (proxy configuration changed)");
            context.setProxyEnabled(proxyModelFeatureService.isEnabled());
            context.setRestartRequired(true);
            changed = true;
        }
        if (changed) {
            LOGGER.debug("Refreshing remote tunnel");
            refresh();
        }
    }

    @Subscribe
    private synchronized void handleUnauthorizedSettingsRetrieval(UnauthorizedSettingsRetrieveEvent ignored) {
        LOGGER.debug("Unable to retrieve settings from platform, unauthorized response. Closing remote tunnel connection.");
        close();
    }

    @Subscribe
    private synchronized void handleWebServerStarted(LocalWebServerStartedEvent event) {
        PlatformTunnelContext context = getContext();
        LOGGER.debug("Remote tunnel restart required (local server started)");
        context.setLocalWebServerAddress(event.getAddress());
        context.setRestartRequired(true);
        refresh();
    }

    @Subscribe
    private synchronized void handleWebServerStopped(LocalWebServerStoppedEvent ignored) {
        PlatformTunnelContext context = getContext();
        LOGGER.debug("Remote tunnel shutdown required (local server stopping)");
        context.setLocalWebServerAddress(null);
        close();
    }

}
