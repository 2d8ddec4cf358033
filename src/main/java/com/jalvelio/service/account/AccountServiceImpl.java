/*
 * Manages this machine's backup account against the storage platform. The create, reconnect,
 * password, key and settings operations each pass a lambda to queue, which registers a one-step
 * task and returns its id at once. When the task runs, the lambda executes under accountLock, so
 * no two of these tasks change the account at the same time. Account fetches go through
 * withReEncryption, which reads the settings key before and after and re-encrypts stored
 * credentials when it changed. Results are written to settingStore and accountStore. The
 * encryption key check compares locally, while the password and server checks call the server
 * directly without a task.
 */
package com.jalvelio.service.account;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.backup.BackupMetaDownloadService;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountNotFoundException;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.common.treepath.TreePath;
import com.jalvelio.dto.account.ChangePasswordDto;
import com.jalvelio.dto.tasks.ChangeAccountPasswordSuccess;
import com.jalvelio.dto.tasks.ChangeEncryptionKeySuccess;
import com.jalvelio.dto.tasks.ConnectAccountSuccess;
import com.jalvelio.dto.tasks.CreateAccountSuccess;
import com.jalvelio.dto.tasks.Profile;
import com.jalvelio.dto.tasks.ReconnectAccountSuccess;
import com.jalvelio.dto.tasks.RetrieveSettingsSuccess;
import com.jalvelio.dto.tasks.TaskStatusGenericProgress;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.dto.web.Extra;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.service.cloud.StoragePlatformProvider;
import com.jalvelio.service.proxy.ProxyModelFeatureService;
import com.jalvelio.service.storedbackups.RemoteBackupsListProvider;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.TaskRegistry;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.StringSetting;
import com.google.common.base.Preconditions;
import com.google.common.net.HostAndPort;
import com.talrotro.telemetry.TelemetrySession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The machine's backup account on the storage platform: creating or reconnecting it, changing its
 * password and encryption key and fetching its settings run as tasks (one at a time); the key,
 * password and server checks answer at once.
 */
@Service
public class AccountServiceImpl implements AccountService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountServiceImpl.class);
    /**
     * Port assumed for a server string that names none, and left out of the account server string
     * that prepare builds.
     */
    private static final int DEFAULT_PORT = 443;

    private final StringResource strRes;
    private final ConfigSettingStore settingStore;
    private final AccountSettingsManager accountSettingsManager;
    private final ConfigAccountStore accountStore;
    private final StoragePlatformProvider storagePlatformProvider;
    private final BackupAccountResolverFactory resolverFactory;
    private final SettingsKeyFactory settingsKeyFactory;
    private final ObjectProvider<CredentialsService> credentialsServices;
    private final ProxyModelFeatureService proxyService;
    private final TaskRegistry taskRegistry;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final RemoteBackupsListProvider remoteBackups;
    private final BackupMetaDownloadService metaDownloadService;
    private final ObjectProvider<MetaDataService> metaDataServices;
    /**
     * Held while a queued task runs its work, so account tasks run one after another even if the
     * registry starts several at once.
     */
    private final Object accountLock = new Object();

    @Autowired
    public AccountServiceImpl(StringResource strRes, ConfigSettingStore settingStore,
            AccountSettingsManager accountSettingsManager, ConfigAccountStore accountStore,
            StoragePlatformProvider storagePlatformProvider, BackupAccountResolverFactory resolverFactory,
            SettingsKeyFactory settingsKeyFactory, ObjectProvider<CredentialsService> credentialsServices,
            ProxyModelFeatureService proxyService, TaskRegistry taskRegistry,
            SimpleTaskBuilderFactory taskBuilderFactory, RemoteBackupsListProvider remoteBackups,
            BackupMetaDownloadService metaDownloadService, ObjectProvider<MetaDataService> metaDataServices) {
        this.strRes = strRes;
        this.settingStore = settingStore;
        this.accountSettingsManager = accountSettingsManager;
        this.accountStore = accountStore;
        this.storagePlatformProvider = storagePlatformProvider;
        this.resolverFactory = resolverFactory;
        this.settingsKeyFactory = settingsKeyFactory;
        this.credentialsServices = credentialsServices;
        this.proxyService = proxyService;
        this.taskRegistry = taskRegistry;
        this.taskBuilderFactory = taskBuilderFactory;
        this.remoteBackups = remoteBackups;
        this.metaDownloadService = metaDownloadService;
        this.metaDataServices = metaDataServices;
    }

    /**
     * Compared with the stored key, so the tunnel can check each request without a server call.
     */
    @Override
    public boolean validateEncryptionKey(String encryptionKey, boolean skipWhenAccountNotConnected) throws AccountRequiredException {
        AccountInfo info = accountSettingsManager.getAccountInfo();
        Optional<String> stored = info.getEncryptionKey();
        // No account id or no stored key means no account is connected. With the skip flag any key
        // passes, otherwise the caller gets AccountRequiredException.
        if (info.getAccountId().isEmpty() || stored.isEmpty()) {
            if (skipWhenAccountNotConnected) {
                return true;
            }
            throw new AccountRequiredException(strRes);
        }
        // A null key never matches. MessageDigest.isEqual compares the UTF-8 bytes in time that
        // depends only on their length, not on where they first differ.
        return encryptionKey != null && MessageDigest.isEqual(stored.get().getBytes(StandardCharsets.UTF_8),
                encryptionKey.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Queues a RetrieveSettingsTask: the account is fetched again and stored.
     *
     * @return the task id
     */
    @Override
    public String retrieveSettings() {
        // The lambda runs later on the task thread. refresh fetches and stores the account, and
        // the result is then built from that fetched account.
        return queue("RetrieveSettingsTask", () -> {
            Account account = refresh();
            RetrieveSettingsSuccess success = new RetrieveSettingsSuccess();
            Profile profile = new Profile();
            profile.getEntries().putAll(ConfigAccountStore.profileText(account));
            success.setProfile(profile);
            success.setGroupName(account.getGroup());
            success.setAccountName(account.getName());
            success.setAccountGuid(account.getId());
            // A missing limit or hard limit is reported as 0 rather than null.
            success.setAccountLimit(Optional.ofNullable(account.getLimit()).orElse(0L));
            success.setAccountHardLimit(Optional.ofNullable(account.getHardLimit()).orElse(0L));
            success.setBackupEnabled(account.isBackupEnabled());
            success.setRegistered(account.isRegistered());
            success.setDisplayAdvert(account.isDisplayAdvert());
            // Each server string is split into host and port. A string without ":port" gets 443,
            // and one ending in ":8443" keeps 8443.
            HostAndPort accountServer = HostAndPort.fromString(storagePlatformProvider.getAccountServerUrl());
            success.setAccountServerName(accountServer.getHost());
            success.setAccountServerPort(accountServer.getPortOrDefault(DEFAULT_PORT));
            HostAndPort storageServer = HostAndPort.fromString(account.getStorageServer());
            success.setStorageServerName(storageServer.getHost());
            success.setStorageServerPort(storageServer.getPortOrDefault(DEFAULT_PORT));
            return success;
        });
    }

    /**
     * Queues a CreateAccountTask: the account is made on the account server of the request and this
     * machine is connected to it.
     */
    public String createAccount(ConnectAccountRequest request) {
        return queue("CreateAccountTask", () -> {
            // prepare applies the request's proxy first, so the create call below already goes
            // through it.
            String accountServer = prepare(request);
            // Extras become account properties. If two share a name, the later value wins instead
            // of toMap throwing on the duplicate key.
            Map<String, String> properties = request.getExtra().stream()
                    .collect(Collectors.toMap(Extra::getName, Extra::getValue, (a, b) -> b));
            AccountCredentials credentials = storagePlatformProvider.get(settingStore, accountServer).getAccountManager()
                    .create(request.getGroupName(), request.getGroupCreateKey(), request.getAccountName(),
                            request.getAccountPassword(), request.getAccountEncryptionKey(), properties);
            LOGGER.info("Created backup account {} in group {}", credentials.getAccountId(), request.getGroupName());
            // The new account's storage server is asked of the account server, not an earlier account's.
            StoragePlatform.STORAGE_SERVER_ADDRESS.reset(settingStore);
            // The storage server is looked up with the new credentials, with retries and
            // cancellation disabled. If the settings key changes on the way, the stored
            // credentials are re-encrypted.
            StorageServer storageServer = withReEncryption(() -> storagePlatformProvider.get(settingStore, accountServer)
                    .get(credentials, RetryManager.disabled(), CancellationToken.DISABLED, TelemetrySession.NO_OP));
            // connected saves the account with the request's settings and fills the success
            // result.
            return connected(request, accountServer, storageServer.getAccount(), new CreateAccountSuccess());
        });
    }

    /**
     * Queues a ReconnectAccountTask: the account of the request's group, name, password and key is
     * looked up and this machine is connected to it; with the request's restore flag, the
     * configuration kept with the account's last backup is put back.
     */
    public String reconnectAccount(ConnectAccountRequest request) {
        return queue("ReconnectAccountTask", () -> {
            String accountServer = prepare(request);
            // The platform is built for the request's account server, which may differ from the
            // one stored before.
            StoragePlatform storagePlatform = storagePlatformProvider.get(settingStore, accountServer);
            // find yields an empty Optional when no account matches the group, name, password and
            // key; that ends the task with AccountNotFoundException.
            StorageServer storageServer = withReEncryption(() -> storagePlatform.find(request.getGroupName(),
                    request.getAccountName(), request.getAccountPassword(), request.getAccountEncryptionKey(),
                    TelemetrySession.NO_OP)).orElseThrow(() ->
                    new AccountNotFoundException(strRes, request.getGroupName(), request.getAccountName()));
            // The account is saved before the workspace restore. A failed restore, which
            // restoreWorkspace only logs, still leaves the machine connected and the task
            // successful.
            TaskSuccessResult success = connected(request, accountServer, storageServer.getAccount(),
                    new ReconnectAccountSuccess());
            if (request.isRestoreWorkspace()) {
                restoreWorkspace();
            }
            return success;
        });
    }

    /**
     * Puts back the files that the features keep in the META mount of each backup (the selection,
     * filters and the features' settings), from the account's newest backup; the task log tells
     * from which backup, or why none was restored.
     */
    private void restoreWorkspace() {
        // Any failure on the way, from listing backups to a feature's restore, is caught below and
        // logged as a warning, so it never fails the reconnect task.
        try {
            // The credentials read here are the ones connected just stored.
            AccountCredentials credentials = accountSettingsManager.getCredentials();
            List<StoragePlatformBackupInfo> backups = remoteBackups.getRemoteSortedBackups(settingStore, credentials,
                    CancellationToken.DISABLED, TelemetrySession.NO_OP, false, false, Optional.empty());
            // With no backup there is nothing to restore, so only a warning is logged.
            if (backups.isEmpty()) {
                LOGGER.warn(strRes.getString("account.configuration.no.backup"));
                return;
            }
            // The first entry of the sorted list is the backup restored from.
            Instant backupDate = backups.get(0).getBackupDate(strRes);
            Map<TreePath, byte[]> metaData = metaDownloadService.getMetaData(credentials, backupDate);
            // Every MetaDataService gets the same downloaded map, but only those reporting support
            // restore from it. If one throws, the loop stops, later services are left as they were
            // and the success message is not logged.
            for (MetaDataService service : metaDataServices) {
                if (service.isSupported()) {
                    service.restoreMetaData(metaData);
                }
            }
            LOGGER.info(strRes.format("account.configuration.restored.from.0", backupDate));
        } catch (Exception e) {
            LOGGER.warn(strRes.format("account.configuration.not.restored.0", e.getMessage()), e);
        }
    }

    /**
     * Queues a ChangeAccountPasswordTask; the new password is stored once the account server took it.
     */
    public String changePassword(ChangePasswordDto dto) {
        return queue("ChangeAccountPasswordTask", () -> {
            // The server call comes first. If it throws, the task fails and the stored password
            // stays the old one.
            storagePlatformProvider.get(settingStore).getAccountManager()
                    .setPassword(accountSettingsManager.getCredentials(), dto.getOldPassword(), dto.getNewPassword());
            // Stored only after the server accepted it, so local and server passwords stay in
            // step.
            store(AccountSettingKeys.PASSWORD, dto.getNewPassword());
            ChangeAccountPasswordSuccess success = new ChangeAccountPasswordSuccess();
            success.setOldPassword(dto.getOldPassword());
            success.setNewPassword(dto.getNewPassword());
            return success;
        });
    }

    /**
     * Queues a ChangeEncryptionKeyTask: the old key must be the stored one; once the account server
     * took the new key it is stored and the account fetched with it.
     */
    public String changeEncryptionKey(ChangePasswordDto dto) {
        return queue("ChangeEncryptionKeyTask", () -> {
            // The old key must match the stored one. A mismatch fails the task with
            // IllegalArgumentException carrying the localized message, and with no connected
            // account validateEncryptionKey throws AccountRequiredException, since skipping is off
            // here. The dto's password fields carry the keys in this task.
            Preconditions.checkArgument(validateEncryptionKey(dto.getOldPassword(), false),
                    strRes.getString("ui.encryption.key.checker.incorrect.key"));
            storagePlatformProvider.get(settingStore).getAccountManager()
                    .setEncryptionKey(accountSettingsManager.getCredentials(), dto.getNewPassword());
            // The new key is stored before refresh, so the fetch of the stored credentials uses
            // it. refresh may then re-encrypt credentials if the settings key changed.
            store(AccountSettingKeys.KEY, dto.getNewPassword());
            refresh();
            ChangeEncryptionKeySuccess success = new ChangeEncryptionKeySuccess();
            success.setOldEncryptionKey(dto.getOldPassword());
            success.setNewEncryptionKey(dto.getNewPassword());
            return success;
        });
    }

    /**
     * @return true when the account server takes the password as the account's
     */
    public boolean validatePassword(String password) throws Exception {
        // Runs at once on the caller's thread, outside accountLock, and passes on any exception of
        // the server call.
        return storagePlatformProvider.get(settingStore).getAccountManager()
                .testAccountPassword(password, accountSettingsManager.getCredentials());
    }

    /**
     * @return true when the server (host[:port]) answers with this machine's account; false for an
     *     empty or malformed server, of which no address can be made
     */
    public boolean validateServer(String server) {
        // The platform is built for the given server rather than the stored one.
        StoragePlatform storagePlatform = storagePlatformProvider.get(settingStore, Optional.of(server));
        try {
            // Only an IllegalArgumentException raised by validate turns into false; other failures
            // reach the caller.
            return storagePlatform.validate(accountSettingsManager.getCredentials(), TelemetrySession.NO_OP);
        } catch (IllegalArgumentException malformed) {
            LOGGER.info("Not a server address: '{}': {}", server, malformed.getMessage());
            return false;
        }
    }

    /**
     * Applies the request's proxy.
     *
     * @return the account server as host[:port]
     */
    private String prepare(ConnectAccountRequest request) throws Exception {
        // Set before any server call of the task, so those calls already go through the proxy.
        if (request.getProxy().isPresent()) {
            proxyService.setTransferModel(request.getProxy().get());
        }
        // Port 443 is left out: a name "srv" with 443 gives "srv", and with 8443 gives "srv:8443"
        // through HostAndPort.fromParts.
        return request.getServerPort() == DEFAULT_PORT ? request.getServerName()
                : HostAndPort.fromParts(request.getServerName(), request.getServerPort()).toString();
    }

    private TaskSuccessResult connected(ConnectAccountRequest request, String accountServer, Account account,
            ConnectAccountSuccess success) {
        // Settings are taken from the request, except the account id, which comes from the
        // server's account. The remaining arguments are fixed null, false or empty values.
        ConnectionSettings credentials = new ConnectionSettings(request.getGroupName(), request.getGroupCreateKey(),
                account.getId(), request.getAccountName(), request.getAccountPassword(),
                request.getAccountEncryptionKey(), accountServer, null, false, false, Collections.<Integer>emptySet(),
                Optional.empty(), Optional.empty());
        // Persists both the connection settings and the account, so later calls that read stored
        // credentials use this account.
        accountStore.save(credentials, accountServer, account);
        LOGGER.info(strRes.format("using.backup.account.0.1.2", account.getGroup(), account.getName(), account.getId()));
        success.setAccountGuid(account.getId());
        success.setAccountRegistered(account.isRegistered());
        // A missing limit is reported as 0.
        success.setAccountLimit(Optional.ofNullable(account.getLimit()).orElse(0L));
        return success;
    }

    /**
     * Fetches the account of the stored credentials and stores it (following a change of account
     * server the account's profile names).
     */
    private Account refresh() throws Exception {
        // Wrapped in withReEncryption because resolving the account may store a new settings key.
        return withReEncryption(() -> resolverFactory.builder().build().resolve().getAccount());
    }

    /**
     * Runs a fetch of the account, which stores the settings key the platform gives; when that key
     * differs from the one stored before, the stored credentials (proxy, e-mail, …) are encrypted
     * again under the new key.
     */
    private <T> T withReEncryption(Fetch<T> fetch) throws Exception {
        // Both reads map "no account yet" to empty. On a first connect, when there was no key
        // before, nothing is re-encrypted.
        Optional<String> before = settingsKey();
        T result = fetch.run();
        Optional<String> after = settingsKey();
        // Example: key A before and B after calls reEncryptCredentials(A, B) on each
        // CredentialsService in the provider's order. A before and A after, or an empty side, does
        // nothing.
        if (before.isPresent() && after.isPresent() && !before.equals(after)) {
            // If a service throws, the rest are skipped and the exception fails the surrounding
            // task, even though the fetch itself succeeded.
            credentialsServices.orderedStream().forEach(service -> service.reEncryptCredentials(before.get(), after.get()));
        }
        return result;
    }

    private Optional<String> settingsKey() {
        try {
            // getKey throws IllegalStateException while no account is set up, and that case is
            // read as no key.
            return Optional.of(settingsKeyFactory.getKey());
        } catch (IllegalStateException noAccountYet) {
            return Optional.empty();
        }
    }

    private void store(String key, String value) {
        // A throwaway setting with default "" writes the value under the key, and commit follows
        // at once so the change is not left pending in settingStore.
        new StringSetting(key, "").setValue(settingStore, value);
        settingStore.commit();
    }

    /**
     * Like a Supplier, but allowed to throw the checked exceptions the server calls raise.
     */
    private interface Fetch<T> {
        T run() throws Exception;
    }

    private String queue(String taskName, Fetch<TaskSuccessResult> work) {
        // The factory names the task and builds a fresh tasklet, with its own status object, when
        // the registry asks.
        Tasklet.Factory factory = new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return taskName;
            }

            @Override
            public Tasklet create(Instant taskTime) {
                TaskStatusGenericProgress status = new TaskStatusGenericProgress();
                // The task counts as one step, and position moves from 0 to 1 only after the work
                // returned, so a failed task never shows full progress.
                status.setProgressMaximum(1);
                return new Tasklet() {
                    @Override
                    public Result execute() throws Exception {
                        TaskSuccessResult success;
                        // Only the work runs under the lock, so the status update and result
                        // building don't hold it.
                        synchronized (accountLock) {
                            success = work.run();
                        }
                        status.setProgressPosition(1);
                        return new Result(false, false, success, Collections.emptyList());
                    }

                    @Override
                    public TaskStatusValue getStatus() {
                        return status;
                    }
                };
            }
        };
        // Returns the id the registry gives the queued task; the work itself runs later, when the
        // registry executes the tasklet.
        return taskRegistry.queue(taskName, taskBuilderFactory.builder(factory));
    }
}
