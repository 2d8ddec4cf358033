package com.jalvelio.service.cloud;

import com.jalvelio.cloud.AccountServerClient;
import com.jalvelio.cloud.ClientUserAgent;
import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.cloud.ErrorManager;
import com.jalvelio.cloud.RequestManager;
import com.jalvelio.cloud.SlaveAccountUrlProvider;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformEndPoint;
import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.backuppayload.oio.HostAddress;
import com.jalvelio.cloud.sync.SyncTokenService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.proxy.Protocol;
import com.jalvelio.keyring.KeyringWriter;
import com.jalvelio.service.account.ConnectionSettings;
import com.jalvelio.service.proxy.ProxyModel;
import com.jalvelio.service.proxy.ProxyModelIO;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Builds the storage platform of the machine's account: its account server is the SSL_SERVER
 * connection setting (or the one a caller names), the slave account servers are those the platform
 * stored in the settings, and the resolved server addresses go back into the given setting store.
 * The payload connections reach a proxy through the stored proxy model.
 */
public class StoragePlatformProviderImpl implements StoragePlatformProvider {

    /**
     * An unset setting reads as "", which create refuses.
     */
    static final StringSetting ACCOUNT_SERVER = new StringSetting(ConnectionSettings.SSL_SERVER_STR, "");

    private final SettingStore machineSettings;
    private final StringResource strRes;
    private final ErrorManager errorManager;
    private final KeyringWriter keyringWriter;
    private final FileService fileService;
    private final SyncTokenService syncTokenService;
    private final ConnectionService connectionService;
    private final ObjectMapper objectMapper;
    private final ClientUserAgent clientUserAgent;
    private final RequestManager requestManager;
    private final EventBus eventBus;
    private final SlaveAccountUrlProvider slaveAccountUrlProvider;
    private final ProxyModelIO proxyModelIO;

    public StoragePlatformProviderImpl(SettingStore machineSettings, StringResource strRes, ErrorManager errorManager,
            KeyringWriter keyringWriter, FileService fileService, SyncTokenService syncTokenService,
            ConnectionService connectionService, ObjectMapper objectMapper, ClientUserAgent clientUserAgent,
            RequestManager requestManager, EventBus eventBus, SlaveAccountUrlProvider slaveAccountUrlProvider,
            ProxyModelIO proxyModelIO) {
        this.machineSettings = machineSettings;
        this.strRes = strRes;
        this.errorManager = errorManager;
        this.keyringWriter = keyringWriter;
        this.fileService = fileService;
        this.syncTokenService = syncTokenService;
        this.connectionService = connectionService;
        this.objectMapper = objectMapper;
        this.clientUserAgent = clientUserAgent;
        this.requestManager = requestManager;
        this.eventBus = eventBus;
        this.slaveAccountUrlProvider = slaveAccountUrlProvider;
        this.proxyModelIO = proxyModelIO;
    }

    /**
     * The account server of the connected account (host[:port]), as the SSL_SERVER setting holds it.
     */
    @Override
    public String getAccountServerUrl() {
        return ACCOUNT_SERVER.getValue(machineSettings);
    }

    @Override
    public StoragePlatform get(SettingStore settingStore) {
        return get(settingStore, Optional.empty());
    }

    /**
     * A platform on the named account server (host[:port]) instead of the stored one.
     */
    @Override
    public StoragePlatform get(SettingStore settingStore, String accountServer) {
        // The given server is used as is, without the stored setting.
        return create(settingStore, accountServer, Optional.empty());
    }

    /**
     * A platform on the stored account server; a non-empty alternate server (host[:port]) is asked
     * for the account first and the server addresses are then not saved.
     */
    @Override
    public StoragePlatform get(SettingStore settingStore, Optional<String> alternateServer) {
        // The stored server stays the primary. The alternate is passed to the platform as the
        // server to ask first.
        return create(settingStore, getAccountServerUrl(), alternateServer);
    }

    private StoragePlatform create(SettingStore settingStore, String accountServer, Optional<String> alternateServer) {
        // Fails with IllegalStateException before any client is built when no account server is
        // set.
        Preconditions.checkState(!Strings.isNullOrEmpty(accountServer), "No account server is set");
        // The slave servers come from the given setting store, not the machine settings.
        List<AccountServerClient> slaves = slaveAccountUrlProvider.get(settingStore).stream()
                .map(this::accountServerClient)
                .collect(Collectors.toList());
        return new StoragePlatform(accountServerClient(accountServer), slaves, errorManager, strRes, settingStore,
                keyringWriter, alternateServer, fileService, this::getProxy, syncTokenService, connectionService,
                objectMapper, clientUserAgent, requestManager, eventBus);
    }

    private AccountServerClient accountServerClient(String host) {
        return new AccountServerClient(clientUserAgent, new StoragePlatformEndPoint(host), connectionService, objectMapper);
    }

    /**
     * The stored proxy, unless it is off or the host is on its bypass list ("*.example.org" matches
     * the domain's hosts).
     */
    public Optional<ProxySupplier.Proxy> getProxy(HostAddress host, int port) throws UnknownHostException {
        ProxyModel proxy = proxyModelIO.load();
        // A blank or whitespace-only hostname counts as no proxy.
        Optional<String> proxyHost = proxy.getHostname().map(String::trim).filter(h -> !h.isEmpty());
        String target = host.getHostname().toLowerCase();
        boolean bypassed = proxy.getBypassList().stream().map(entry -> entry.trim().toLowerCase())
                .anyMatch(entry -> entry.equals(target) || (entry.startsWith("*") && target.endsWith(entry.substring(1))));
        if (!proxy.isEnabled() || proxyHost.isEmpty() || bypassed) {
            return Optional.empty();
        }
        // No protocol, or any protocol but HTTPS, gives HTTP.
        ProxySupplier.Protocol protocol = proxy.getProtocol().orElse(Protocol.HTTP) == Protocol.HTTPS
                ? ProxySupplier.Protocol.HTTPS : ProxySupplier.Protocol.HTTP;
        // Credentials only when a username is present. A null password becomes an empty char
        // array, and no credentials gives null.
        ProxySupplier.Credentials credentials = proxy.getAuthenticatedCredentials()
                .filter(c -> c.getUsername() != null)
                .map(c -> new ProxySupplier.Credentials(c.getUsername(), Strings.nullToEmpty(c.getPassword()).toCharArray()))
                .orElse(null);
        // The proxy host is resolved on every call. If it cannot be resolved, UnknownHostException
        // goes to the caller.
        return Optional.of(new ProxySupplier.Proxy(protocol, InetAddress.getAllByName(proxyHost.get()), proxy.getPort(), credentials));
    }
}
