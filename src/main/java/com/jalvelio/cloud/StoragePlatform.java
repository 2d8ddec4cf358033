/*
 * Works out which storage server holds a backup account, fetches the account settings from it with
 * GET /client/account, records the server addresses in the settings store, and wraps the result in
 * a StorageServer. find looks the account up by group, name and password on the account server,
 * then calls get. get lets AccountSettingsRetriever try an initial client first: the alternate
 * server, the cached client or the stored address. The retriever can also use a client named by
 * the account server. resolve always asks the account server first. The cached storageServer
 * client, suppressInfoLogging and the persisted address settings are shared by all of these paths,
 * so results depend on the order of calls.
 */
package com.jalvelio.cloud;

import com.jalvelio.cloud.backuppayload.ProxySupplier;
import com.jalvelio.cloud.sync.SyncTokenService;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.keyring.KeyringWriter;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.MimeTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StoragePlatform
{

    /**
     * An empty default means no address has been stored yet; getStorageServerClient treats null or
     * empty as absent and asks the account server instead.
     */
    public static final StringSetting STORAGE_SERVER_ADDRESS = new StringSetting("storage.server.address", "");
    /**
     * Holds the first mirror server of the last fetched account and is reset when the account
     * lists none; getFromSS compares the alternate server to it to choose the log wording.
     */
    public static final StringSetting MIRROR_SERVER_ADDRESS = new StringSetting("mirror.server.address", "");
    /**
     * Comma-joined list of the account's slave account servers, stored as an empty string when
     * there are none.
     */
    public static final StringSetting SLAVE_ACCOUNT_SERVER_ADDRESS = new StringSetting("slave.account.server.address", "");
    private static final Logger LOGGER = LoggerFactory.getLogger(StoragePlatform.class);
    private final AccountServerClient mainAccountServerClient;
    private final List<AccountServerClient> slaveAccountServerClients;
    private final ErrorManager errorManager;
    private final ProxySupplier proxySupplier;
    private final SyncTokenService syncTokenService;
    private final StringResource strRes;
    private final SettingStore settings;
    private final AccountServer accountServer;
    private final KeyringWriter keyringWriter;
    private final FileService fileService;
    private final ConnectionService connectionService;
    private final ObjectMapper objectMapper;
    private final ClientUserAgent clientUserAgent;
    /**
     * When present and non-empty, get uses it as the first storage server and skips persisting
     * addresses; validate requires it to be present.
     */
    private final Optional<String> alternateServer;
    private final RequestManager requestManager;
    private final EventBus eventBus;
    /**
     * Cached client, set by getStorageServerClient and getStorageServerFromAccountServer; once
     * set, getStorageServerClient returns it without reading the settings or contacting the
     * account server.
     */
    private Optional<StorageServerClient> storageServer = Optional.empty();
    /**
     * When true, getFromSS skips the info line naming the server it contacts; warnings and errors
     * are still logged.
     */
    private boolean suppressInfoLogging;

    public StoragePlatform(AccountServerClient mainAccountServerClient, List<AccountServerClient> slaveAccountServerClients, final ErrorManager errorManager, @Nonnull StringResource strRes, final SettingStore settings, KeyringWriter keyringWriter, Optional<String> alternateServer, FileService fileService, ProxySupplier proxySupplier, SyncTokenService syncTokenService, ConnectionService connectionService, ObjectMapper objectMapper, ClientUserAgent clientUserAgent, RequestManager requestManager, EventBus eventBus)
    {
        this.mainAccountServerClient = mainAccountServerClient;
        this.slaveAccountServerClients = slaveAccountServerClients;
        this.fileService = fileService;
        this.strRes = Preconditions.checkNotNull(strRes, "strRes");
        this.errorManager = errorManager;
        this.proxySupplier = proxySupplier;
        this.syncTokenService = syncTokenService;
        this.requestManager = requestManager;
        // Built from the same clients and managers as this instance; find and
        // getAccountHandleOnAccountServer both go through it.
        this.accountServer = new AccountServer(mainAccountServerClient, slaveAccountServerClients, errorManager, strRes, requestManager);
        this.settings = Preconditions.checkNotNull(settings, "settings");
        this.keyringWriter = keyringWriter;
        this.alternateServer = alternateServer;
        this.connectionService = connectionService;
        this.objectMapper = objectMapper;
        this.clientUserAgent = clientUserAgent;
        this.eventBus = eventBus;
    }
    
    public void setSuppressInfoLogging(boolean suppressInfoLogging){
        this.suppressInfoLogging = suppressInfoLogging;
    }

    public AccountManager getAccountManager()
    {
        // A new AccountManager is made on each call and is bound only to the main account server
        // client.
        return new AccountManager(mainAccountServerClient, errorManager, strRes);
    }

    /**
     * Finds and existing account for a particular group on the account server using account name and secret and download it from the
     * respective storage server.
     *
     * @param groupName the name of the group the account is expected to backup.
     * @param accountName the account name for to find the account for.
     * @param password the user password.
     * @param encryptionKey the encryption key for the backup.
     * @param telemetrySession an include telemetry session to add telemetry to
     * @return The fetched storage server, or an empty optional.
     * @throws StoragePlatformException if storage platform reports an error.
     * @throws IOException if an IO error occurs.
     */
    public Optional<StorageServer> find(String groupName, String accountName, String password, String encryptionKey, TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException {
        Optional<AccountHandle> handleOptional = accountServer.find(groupName, accountName, password, encryptionKey, telemetrySession);
        if (handleOptional.isPresent()) {
            AccountHandle accountHandle = handleOptional.get();
            // Stored before get runs, so when there is no alternate server and no cached client,
            // get reads this address from the settings instead of asking the account server a
            // second time.
            saveStorageServerAddress(accountHandle.getStorageServer());
            // The account id comes from the account server handle, while the encryption key is the
            // one the caller passed in.
            AccountCredentials credentials = new AccountCredentials(accountHandle.getId(), encryptionKey);
            // Single attempt: retries and cancellation are both disabled.
            StorageServer ss = get(credentials, RetryManager.disabled(), CancellationToken.DISABLED, telemetrySession);
            return Optional.of(ss);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Validates an account
     *
     * @param accountCredentials The credential to find the account as per {@link AccountCredentials}.
     * @param telemetrySession an include telemetry session to add telemetry to
     * @return true if the account is valid, false otherwise
     */
    public boolean validate(AccountCredentials accountCredentials, TelemetrySession telemetrySession)
    {
        try {
            // orElseThrow raises IllegalStateException when there is no alternate server. The
            // catch below does not handle it, so it reaches the caller instead of producing false.
            // An alternate server that is an empty string is passed on as it is here.
            StorageServerClient storageServerClient = constructStorageServerClient(alternateServer.orElseThrow(() -> new IllegalStateException("alternate server url must be present")));
            // The fetched account is discarded; only whether the request succeeds matters, and any
            // failure is logged at error level by the short getFromSS overload.
            getFromSS(accountCredentials, storageServerClient, RetryManager.disabled(), CancellationToken.DISABLED, telemetrySession);
            return true;
        }
        catch (StoragePlatformException | IOException ex) {
            // Any IOException or StoragePlatformException from building the request or fetching
            // the account turns into false.
            return false;
        }
    }

    /**
     * Returns an existing account from {@link AccountCredentials} by resolving the storage server first.
     * <p>
     * If an alternate server url is specified, it is used as the initial storage server and the server
     * addresses are not saved to the settings.
     */
    public StorageServer get(final AccountCredentials accountCredentials, RetryManager retryManager, CancellationToken cancellationToken, TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {

        // Messages from the retriever go to warn, whereas direct getFromSS calls log at error.
        AccountSettingsRetriever accountSettingsRetriever = new AccountSettingsRetriever((message, optionalException) -> {
            if (optionalException.isPresent()) {
                LOGGER.warn(message, optionalException.get());
            } else {
                LOGGER.warn(message);
            }
        });

        // Callbacks that AccountSettingsRetriever uses; the retriever, not this method, decides
        // the order in which they are called and when to switch clients.
        AccountSettingsRetriever.StorageServerServices services = new AccountSettingsRetriever.StorageServerServices() {

            @Override
            public StorageServerClient getInitialStorageServerClient() throws IOException, StoragePlatformException {
                if (alternateServer.isPresent() && !alternateServer.get().isEmpty()) {
                    return constructStorageServerClient(alternateServer.get());
                } else {
                    // Otherwise the client comes from the cache, from the stored address, or from
                    // the account server if no address is stored.
                    return getStorageServerClient(accountCredentials, cancellationToken, telemetrySession);
                }
            }

            @Override
            public Account getAccount(StorageServerClient client, RetryManager retryManager, BiConsumer<String, Optional<Exception>> logMessage) throws IOException, StoragePlatformException {
                // The retriever's logMessage is passed through, so fetch failures in this path are
                // reported at its level rather than at error.
                return getFromSS(accountCredentials, client, retryManager, cancellationToken, logMessage, telemetrySession);
            }

            @Override
            public StorageServerClient getStorageServerClientFromAccountServer(RetryManager retryManager) throws IOException, StoragePlatformException {
                // Asks the account server for the handle, using the RetryManager supplied by the
                // retriever rather than the caller's.
                AccountHandle accountHandle = getAccountHandleOnAccountServer(accountCredentials, retryManager, cancellationToken, telemetrySession);
                String storageServerUrlFromAS = accountHandle.getStorageServer();
                return constructStorageServerClient(storageServerUrlFromAS);
            }
        };

        // The result holds both the account and the client that fetched it, which may not be the
        // initial client.
        AccountSettingsRetriever.Result result = accountSettingsRetriever.retrieve(services, retryManager);

        Account account = result.getAccount();
        StorageServerClient storageServerClient = result.getStorageServerClient();

        // persist the settings key
        keyringWriter.writeSettingsKey(account.getSettingKey());

        if (alternateServer.isPresent() && !alternateServer.get().isEmpty()) {
            // server addresses are not saved when an alternate server is given
            return createStorageServer(account, storageServerClient);
        } else {
            // Uses the host of the client that succeeded, so the stored address follows the server
            // that actually answered.
            String storageServerHost = storageServerClient.getHost();

            account.setStorageServer(storageServerHost);

            saveStorageServerAddress(storageServerHost);
            saveMirrorServerAddress(account);
            saveSlaveServerAddress(account);

            // This path does not update the cached storageServer field, unlike
            // getStorageServerFromAccountServer.
            return createStorageServer(account, storageServerClient);
        }
    }

    /**
     * Builds fresh factories on each call; the single TransportKeyManagerFactory is shared by the
     * archives and backups factories.
     */
    private StorageServer createStorageServer(Account account, StorageServerClient storageServerClient) {
        TransportKeyManagerFactory transportKeyManagerFactory = new TransportKeyManagerFactory(requestManager, errorManager, mainAccountServerClient, slaveAccountServerClients);
        ArchivesManagerFactory archivesManagerFactory = new ArchivesManagerFactory(strRes, requestManager, errorManager, fileService, transportKeyManagerFactory);
        BackupsManagerFactory backupsManagerFactory = new BackupsManagerFactory(strRes, requestManager, errorManager, settings, fileService, transportKeyManagerFactory, syncTokenService, proxySupplier);
        return new StorageServer(account, mainAccountServerClient, storageServerClient, requestManager, errorManager, strRes, archivesManagerFactory, backupsManagerFactory, objectMapper, connectionService, clientUserAgent);
    }

    /**
     * Returns an existing StorageServer through AccountServer.
     * <p>
     * At first, the account handle is fetched from the account server. Then the storage server named in the
     * handle is contacted to get the account settings.
     */
    public StorageServer resolve(final AccountCredentials accountCredentials, RetryManager retryManager, CancellationToken cancellationToken, TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException {

        // Ignores the cache and the stored address; the account server's handle always decides
        // which storage server is contacted.
        AccountHandle accountHandle = getAccountHandleOnAccountServer(accountCredentials, retryManager, cancellationToken, telemetrySession);
        String storageServerUrlFromAS = accountHandle.getStorageServer();
        return getStorageServerFromAccountServer(accountCredentials, retryManager, cancellationToken, storageServerUrlFromAS, telemetrySession);
    }

    private StorageServerClient constructStorageServerClient(final String storageServerUrl) {
        StoragePlatformEndPoint storagePlatformEndPoint = new StoragePlatformEndPoint(storageServerUrl);
        return new StorageServerClient(clientUserAgent, storagePlatformEndPoint, connectionService, objectMapper);
    }

    private AccountHandle getAccountHandleOnAccountServer(AccountCredentials accountCredentials, RetryManager retryManager, CancellationToken cancellationToken, TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException {
        // Adapts the CancellationToken into the CancellationCheck that AccountServer expects.
        return accountServer.get(accountCredentials, retryManager, CancellationCheck.delegateToCancellationTokenCheck(cancellationToken), telemetrySession);
    }

    /**
     * storageServerHost must be non-null because it is the receiver of equalsIgnoreCase. A value
     * differing only in case, such as "SS1" against a stored "ss1", is not written again.
     */
    private void saveStorageServerAddress(String storageServerHost)
    {
        // store server address in settings
        if (!storageServerHost.equalsIgnoreCase(STORAGE_SERVER_ADDRESS.getValue(settings))) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Storing StorageServer address: {}", storageServerHost);
            }
            STORAGE_SERVER_ADDRESS.setValue(settings, storageServerHost);
        }
    }

    private void saveMirrorServerAddress(Account account)
    {
        // store mirror server address in settings
        Optional<String> addressOptional = account.getMirrorServers().stream().findFirst();

        // A present first mirror maps to a Runnable that stores it, and an absent one maps to a
        // Runnable that resets the setting. For example, mirrors [m1, m2] store m1, while an empty
        // list clears the value.
        addressOptional.map(address -> (Runnable)(() -> {
            LOGGER.debug("Storing MirrorServer address: {}", address);
            MIRROR_SERVER_ADDRESS.setValue(settings, address); }))
            .orElse(() -> {
                LOGGER.debug("MirrorServer address removed");
                MIRROR_SERVER_ADDRESS.reset(settings); })
            .run();
    }

    private void saveSlaveServerAddress(Account account)
    {
        // store slave account server addresses in settings
        String serverString = Joiner.on(",").join(account.getSlaveAccountServers());
        LOGGER.debug("Storing SlaveAccountServer addresses: {}", serverString.isEmpty() ? "<none>" : serverString);
        // For example, [a, b] is stored as "a,b" and an empty list as "", which also overwrites
        // any earlier list.
        SLAVE_ACCOUNT_SERVER_ADDRESS.setValue(settings, serverString);
    }

    private StorageServerClient getStorageServerClient(AccountCredentials accountCredentials, CancellationToken cancellationToken, TelemetrySession telemetrySession)
            throws IOException, StoragePlatformException
    {
        // The cache takes precedence over the settings, so a changed stored address is only used
        // once no client is cached.
        if (storageServer.isPresent()) {
            return storageServer.get();
        }

        String storageServerAddress = STORAGE_SERVER_ADDRESS.getValue(settings);

        if (Strings.isNullOrEmpty(storageServerAddress)) {
            // Retries are disabled here whatever RetryManager the caller of get supplied.
            AccountHandle accountHandle = getAccountHandleOnAccountServer(accountCredentials, RetryManager.disabled(), cancellationToken, telemetrySession);
            storageServerAddress = accountHandle.getStorageServer();
            saveStorageServerAddress(storageServerAddress);
        }

        StorageServerClient storageServerClient = constructStorageServerClient(storageServerAddress);
        // Cached so later calls of get without an alternate server reuse this client.
        storageServer = Optional.of(storageServerClient);
        return storageServerClient;
    }

    private StorageServer getStorageServerFromAccountServer(AccountCredentials accountCredentials, RetryManager retryManager, CancellationToken cancellationToken, String storageServerUrlFromAS, TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException {

        // The host comes from the account server's handle, not from the settings or the cache.
        StorageServerClient storageServerClient = constructStorageServerClient(storageServerUrlFromAS);
        Account account = getFromSS(accountCredentials, storageServerClient, retryManager, cancellationToken, telemetrySession);
        // Settings are only updated after getFromSS succeeds; a failed fetch leaves the stored
        // addresses and the cache unchanged.
        account.setStorageServer(storageServerClient.getHost());
        saveStorageServerAddress(storageServerClient.getHost());
        saveMirrorServerAddress(account);
        saveSlaveServerAddress(account);

        // Replaces any cached client, so later get calls without an alternate server go to this
        // server.
        storageServer = Optional.of(storageServerClient);

        return createStorageServer(account, storageServerClient);
    }

    private Account getFromSS(final AccountCredentials credentials, StoragePlatformClient client, RetryManager retryManager, CancellationToken cancellationToken, TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException
    {
        // Default overload: fetch failures are logged at error level.
        return getFromSS(credentials, client, retryManager, cancellationToken, (message, optionalException) -> {
            if (optionalException.isPresent()) {
                LOGGER.error(message, optionalException.get());
            } else {
                LOGGER.error(message);
            }
        }, telemetrySession);
    }

    /**
     * Logs which server is being contacted, sends the account request through the RequestManager,
     * then maps the status. 200 gives the parsed Account, 404 raises AccountNotFoundException, and
     * any other status raises the exception built by errorManager.
     */
    private Account getFromSS(final AccountCredentials credentials, StoragePlatformClient client, RetryManager retryManager, CancellationToken cancellationToken, BiConsumer<String, Optional<Exception>> logMessage, TelemetrySession telemetrySession)
            throws StoragePlatformException, IOException
    {
        if (!suppressInfoLogging) {
            String serverType;
            // Picks a label: "mirror" when the alternate server equals the stored mirror address,
            // "custom" for any other alternate server, and "default" when there is none.
            if (alternateServer.isPresent() && !alternateServer.get().isEmpty()) {
                String mirrorServer = MIRROR_SERVER_ADDRESS.getValue(settings);
                if (alternateServer.get().equals(mirrorServer)) {
                    serverType = strRes.getString("retrieving.account.settings.from.mirrorserver");
                } else {
                    serverType = strRes.getString("retrieving.account.settings.from.customserver");
                }
            } else {
                // no alternate server given, so the default storage server is used
                serverType = strRes.getString("retrieving.account.settings.from.default.storageserver");
            }
            // client.selectProxyMessage picks one of the three keys; MessageFormat then fills {0}
            // with the server type, {1} with the host and {2} with the proxy.
            String key = strRes.getString(client.selectProxyMessage("retrieving.account.settings.from.0.1.bypassing.proxy", "retrieving.account.settings.from.0.1.2", "retrieving.account.settings.from.0.1"));
            LOGGER.info(MessageFormat.format(key, serverType, client.getHost(), client.getProxy()));
        }
        ContentResponse response;
        try {
            // The RequestManager calls create to build the request; the error key and the host
            // argument describe the failure context.
            response = requestManager.sendRequestWithRetries(new SingleServerRequestFactory() {
                @Override
                public Request create() {
                        return client
                            .GET("/client/account", credentials)
                            .headers(h -> h.put(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString()));
                }

                @Override
                public String getContextErrorKey() {
                    return "could.retrieve.account.settings.from.storageserver.0";
                }

                @Override
                public String[] getContextErrorArguments() {
                    return new String[]{client.getHost()};
                }
            }, retryManager, cancellationToken, telemetrySession);
        } catch (IOException | StoragePlatformException ex) {
            // A transport or platform failure is reported through the caller's logMessage and then
            // rethrown unchanged.
            String key = strRes.getString(client.selectProxyMessage("could.retrieve.account.settings.from.storageserver.0.bypassing.proxy", "could.retrieve.account.settings.from.storageserver.0.1", "could.retrieve.account.settings.from.storageserver.0"));
            logMessage.accept(MessageFormat.format(key, client.getHost(), client.getProxy()), Optional.of(ex));
            throw ex;
        }

        final int status = response.getStatus();

        // The Server header is logged before the status is checked, so it appears for errors too.
        printServerInfo(response);

        if (status == 200) {
            final Account account;
            try {
                account = client.parseJsonEntity(response, Account.class);
                // The AccountReceivedEvent is posted only after parsing succeeds.
                eventBus.post(new AccountReceivedEvent(account, credentials));
            } catch (IOException ex) {
                String key = strRes.getString(client.selectProxyMessage("could.not.determine.storageserver.from.accountserver.0.bypassing.proxy", "could.not.determine.storageserver.from.accountserver.0.1", "could.not.determine.storageserver.from.accountserver.0"));
                // A parse failure is logged directly at error level, not through logMessage, and
                // then rethrown.
                LOGGER.error(MessageFormat.format(key, client.getHost(), client.getProxy()), ex);
                throw ex;
            }
            return account;
        } else if (status == 404) {
            String key = strRes.getString(client.selectProxyMessage("backup.account.0.not.found.on.1.bypassing.proxy", "backup.account.0.not.found.on.1.2", "backup.account.0.not.found.on.1"));
            logMessage.accept(MessageFormat.format(key, credentials.getAccountId(), client.getHost(), client.getProxy()), Optional.empty());
            throw new AccountNotFoundException(strRes, credentials.getAccountId());
        } else {
            String key = strRes.getString(client.selectProxyMessage("could.not.determine.storageserver.from.accountserver.0.bypassing.proxy", "could.not.determine.storageserver.from.accountserver.0.1", "could.not.determine.storageserver.from.accountserver.0"));
            logMessage.accept(MessageFormat.format(key, client.getHost(), client.getProxy()), Optional.empty());
            // Any other status, for example 500, is turned into an exception by
            // errorManager.resolve and thrown.
            throw errorManager.resolve(status, response);
        }
    }

    private void printServerInfo(ContentResponse response)
    {
        // print the Server header of the response, if present
        String serverInfo = response.getHeaders().get("Server");
        // Skipped when the header is missing or empty.
        if (!Strings.isNullOrEmpty(serverInfo)) {
            LOGGER.info(strRes.format("received.response.from.0", serverInfo));
        }
    }

    public String getMainAccountServerHost()
    {
        return mainAccountServerClient.getHost();
    }
}
