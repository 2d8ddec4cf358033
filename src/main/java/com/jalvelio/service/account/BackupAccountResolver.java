/*
 * Resolves the backup account for a run: a required check yields credentials, a storage platform
 * is built from the settings and an optional alternate server, and that platform supplies a
 * storage server whose account is then checked for being enabled. In update mode, the account's
 * profiled account server is compared with the provider's current one. On a mismatch, the stored
 * storage-server address is reset, a fresh platform is built for the profiled server, and the
 * outcome is handed to the AccountStore. Validate mode only fetches the account and persists
 * nothing, and Result bundles what the caller needs afterwards.
 */
package com.jalvelio.service.account;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.cloud.StoragePlatformProvider;
import com.jalvelio.settings.SettingStore;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BackupAccountResolver {

    /**
     * Runs the whole resolution, and any of the declared exceptions ends it; the account-required
     * check runs first, so a missing account fails before any platform call.
     */
    Result resolve() throws IOException, StoragePlatformException, BackupAccountCheckException;

    /**
     * Persistence callbacks used by the update path only: exactly one of them is called per
     * successful update, and neither is called in validate mode.
     */
    interface AccountStore {
        void saveOnAccountUpdated(Account account);

        /**
         * Called instead of saveOnAccountUpdated when the account's profile names a different
         * account server; newAccountServerUrl is that profiled server.
         */
        void saveOnAccountServerChanged(Account account, String newAccountServerUrl);
    }

    /**
     * Immutable outcome of resolve; the platform and server are the ones actually used, which
     * differ from the first platform built when the account server was switched.
     */
    class Result {
        private final AccountCredentials credentials;
        private final StoragePlatform storagePlatform;
        private final StorageServer storageServer;
        private final Account account;
        /**
         * True only when an alternate server was given and is non-empty.
         */
        private final boolean alternateServerUsed;

        public Result(AccountCredentials credentials,
                      StoragePlatform storagePlatform,
                      StorageServer storageServer,
                      Account account,
                      boolean alternateServerUsed) {
            this.credentials = credentials;
            this.storagePlatform = storagePlatform;
            this.storageServer = storageServer;
            this.account = account;
            this.alternateServerUsed = alternateServerUsed;
        }

        public AccountCredentials getCredentials() {
            return credentials;
        }

        public StoragePlatform getStoragePlatform() {
            return storagePlatform;
        }

        public StorageServer getStorageServer() {
            return storageServer;
        }

        public Account getAccount() {
            return account;
        }

        public boolean getAlternateServerUsed() {
            return alternateServerUsed;
        }
    }

    /**
     * Every option is fixed at construction and held in final fields, so one resolver resolves
     * with the same settings on each call.
     */
    class Impl implements BackupAccountResolver {

        private static final Logger LOGGER = LoggerFactory.getLogger(Impl.class);

        private final StringResource strRes;
        private final CancellationToken cancellationToken;
        private final RetryManager retryManager;
        private final SettingStore settingStore;
        private final StoragePlatformProvider storagePlatformProvider;
        private final BackupAccountRequiredCheck backupAccountRequiredCheck;
        private final BackupAccountEnabledCheck backupAccountEnabledCheck;
        private final Optional<String> alternateServer;
        private final AccountStore accountStore;
        private final boolean suppressInfoLogging;
        /**
         * Chooses between the read-only validate path and the update path, which may switch
         * servers and persists the account.
         */
        private final boolean validate;
        private final TelemetrySession telemetrySession;

        Impl(StringResource strRes,
             CancellationToken cancellationToken,
             RetryManager retryManager,
             SettingStore settingStore,
             StoragePlatformProvider storagePlatformProvider,
             BackupAccountRequiredCheck backupAccountRequiredCheck,
             BackupAccountEnabledCheck backupAccountEnabledCheck,
             Optional<String> alternateServer,
             AccountStore accountStore,
             boolean suppressInfoLogging,
             boolean validate,
             TelemetrySession telemetrySession) {
            this.strRes = strRes;
            this.cancellationToken = cancellationToken;
            this.retryManager = retryManager;
            this.settingStore = settingStore;
            this.storagePlatformProvider = storagePlatformProvider;
            this.backupAccountRequiredCheck = backupAccountRequiredCheck;
            this.backupAccountEnabledCheck = backupAccountEnabledCheck;
            this.alternateServer = alternateServer;
            this.accountStore = accountStore;
            this.suppressInfoLogging = suppressInfoLogging;
            this.validate = validate;
            this.telemetrySession = telemetrySession;
        }

        @Override
        public Result resolve() throws IOException, StoragePlatformException, BackupAccountCheckException {
            // Throws BackupAccountCheckException when no account is available, before any platform
            // is created.
            AccountCredentials credentials = backupAccountRequiredCheck.check();

            StoragePlatform storagePlatform = storagePlatformProvider.get(settingStore, alternateServer);
            // Applied before the first server call made through this platform.
            storagePlatform.setSuppressInfoLogging(suppressInfoLogging);

            InternalResult internalResult;
            if (validate) {
                internalResult = validate(credentials, storagePlatform);
            } else {
                internalResult = update(credentials, storagePlatform);
                // Only the update path logs the account in use; validate stays silent here.
                Account account = internalResult.getAccount();
                LOGGER.info(MessageFormat.format(
                        strRes.getString("using.backup.account.0.1.2"),
                        account.getGroup(), account.getName(), account.getId()));
            }

            // Runs on the final account, so in update mode the store has already been written when
            // this check rejects the account.
            backupAccountEnabledCheck.check(internalResult.getAccount());

            // Example: Optional.of("") gives false, Optional.of("srv2") gives true, and an empty
            // Optional gives false.
            boolean alternateServerUsed = alternateServer.isPresent() && !alternateServer.get().equals("");

            return new Result(credentials,
                    internalResult.getStoragePlatform(),
                    internalResult.getStorageServer(),
                    internalResult.getAccount(),
                    alternateServerUsed);
        }

        /**
         * Read-only path: one fetch using the configured retry manager, with no server-change
         * detection and no AccountStore call.
         */
        private InternalResult validate(AccountCredentials credentials, StoragePlatform storagePlatform) throws IOException, StoragePlatformException {
            StorageServer storageServer = storagePlatform.get(credentials, retryManager, cancellationToken, telemetrySession);
            Account account = storageServer.getAccount();
            return new InternalResult(account, storagePlatform, storageServer);
        }

        private InternalResult update(AccountCredentials credentials, StoragePlatform storagePlatform) throws IOException, StoragePlatformException {
            // The first fetch uses the caller's retry manager and cancellation token.
            StorageServer storageServer = storagePlatform.get(credentials, retryManager, cancellationToken, telemetrySession);
            Account account = storageServer.getAccount();

            // Compares the URL the provider currently uses against the SSL_SERVER entry in the
            // account profile.
            Optional<String> accountServerChange = detectAccountServerChange(storagePlatformProvider.getAccountServerUrl(), account);

            if (accountServerChange.isPresent()) {
                String accountServer = accountServerChange.get();

                // The stored storage-server address is cleared before the new platform is built
                // from the same setting store; if the later fetch throws, this reset stays in
                // place and no save call is made.
                StoragePlatform.STORAGE_SERVER_ADDRESS.reset(settingStore);

                LOGGER.info(MessageFormat.format(strRes.getString("changing.storage.platform.switching.account.server.0"), accountServer));

                StoragePlatform newStoragePlatform = storagePlatformProvider.get(settingStore, accountServer);

                // Retries are disabled for this second fetch, so a failure against the new account
                // server propagates at once.
                StorageServer newStorageServer = newStoragePlatform.get(
                        credentials,
                        RetryManager.disabled(),
                        cancellationToken,
                        telemetrySession);

                // Objects.equals tolerates a null storage server on either side, and the
                // comparison only picks which message is logged.
                if (Objects.equals(
                        storageServer.getAccount().getStorageServer(),
                        newStorageServer.getAccount().getStorageServer())) {
                    LOGGER.info(MessageFormat.format(strRes.getString("changing.storage.platform.storage.server.remains.0"),
                            newStorageServer.getAccount().getStorageServer()));
                } else {
                    LOGGER.info(MessageFormat.format(strRes.getString("changing.storage.platform.switched.storage.server.0"),
                            newStorageServer.getAccount().getStorageServer()));
                }

                Account newAccount = newStorageServer.getAccount();
                // Persists the account returned by the new server together with the URL that was
                // switched to.
                accountStore.saveOnAccountServerChanged(newAccount, accountServer);
                return new InternalResult(newAccount, newStoragePlatform, newStorageServer);
            } else {
                // No switch is needed, so the account is saved as fetched and the original
                // platform and server are returned.
                accountStore.saveOnAccountUpdated(account);
                return new InternalResult(account, storagePlatform, storageServer);
            }
        }

        /**
         * Internal triple shared by both paths; resolve adds the credentials and the
         * alternate-server flag to build the public Result.
         */
        private static class InternalResult {
            private final Account account;
            private final StoragePlatform storagePlatform;
            private final StorageServer storageServer;

            InternalResult(Account account,
                           StoragePlatform storagePlatform,
                           StorageServer storageServer) {
                this.account = account;
                this.storagePlatform = storagePlatform;
                this.storageServer = storageServer;
            }

            public Account getAccount() {
                return account;
            }

            public StoragePlatform getStoragePlatform() {
                return storagePlatform;
            }

            public StorageServer getStorageServer() {
                return storageServer;
            }
        }

        /**
         * Returns the profiled server only when it differs, ignoring case, from the current one.
         * For example, current "Server-A" with profile "server-a" gives empty, and profile
         * "server-b" gives "server-b". A profile without SSL_SERVER also gives empty.
         */
        private Optional<String> detectAccountServerChange(String accountServer, Account account) {
            Map<String, Object> profile = account.getProfile();
            if (profile.containsKey("SSL_SERVER")) {
                String profiledAccountServer = profile.get("SSL_SERVER").toString();
                if (!accountServer.equalsIgnoreCase(profiledAccountServer)) {
                    return Optional.of(profiledAccountServer);
                }
            }
            return Optional.empty();
        }
    }
}
